/*
 * Background task that flushes StatisticsRepository's pending counts off the UI thread and returns
 * a fixed status string; its parameters are ignored.
 */
package com.fenvivia.games.mylittlepiano.services.tasks;

import com.fenvivia.games.mylittlepiano.data.StatisticsRepository;

public class StatisticsTask extends LoggingAsyncTask<Object, Object, String> {
    protected String flushStatistics(Object... params) {
        StatisticsRepository.getInstance().flushCounts();
        return "Statistics Added";
    }

    @Override
    protected String doInBackground(Object[] params) {
        return flushStatistics(params);
    }
}

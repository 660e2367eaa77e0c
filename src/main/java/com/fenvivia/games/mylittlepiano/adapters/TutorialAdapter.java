/*
 * Shows tutorials in a RecyclerView, one tutorial_element row per item with the video title and
 * description. onCreateViewHolder inflates each row into a TutorialViewHolder, and
 * onBindViewHolder fills it from the list at that position.
 */
package com.fenvivia.games.mylittlepiano.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenvivia.games.mylittlepiano.R;
import com.fenvivia.games.mylittlepiano.models.Tutorial;

import java.util.ArrayList;
import java.util.List;

public class TutorialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Tutorial> tutorials;
    Activity activity;

    public TutorialAdapter(Activity activity, ArrayList<Tutorial> items) {
        // The given list holds the rows until setTutorials replaces it.
        this.activity = activity;
        this.tutorials = items;
    }

    @Override
    public int getItemCount() {
        // The count follows whichever list is current: the constructor's list, or the last one
        // set.
        return tutorials.size();
    }

    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createTutorialViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        TutorialViewHolder holder = (TutorialViewHolder) viewHolder;
        bindTutorial(holder, i);
    }

    public void bindTutorial(TutorialViewHolder holder, int i) {
        Tutorial tutorial = tutorials.get(i);
        holder.title.setText(tutorial.getVideoTitle());
        holder.description.setText(tutorial.getVideoDescription());
    }

    /**
     * Swaps only the list reference and sends no change notification itself, so rows already bound
     * keep their old text until they are rebound.
     */
    public void setTutorials(List<Tutorial> list) {
        tutorials = list;
    }

    public TutorialViewHolder createTutorialViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.tutorial_element, parent, false);
        return new TutorialViewHolder(itemView);
    }

    /**
     * Looks up its two text views once so that each bind avoids repeated findViewById calls.
     */
    class TutorialViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView description;

        public TutorialViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.tutorialTitle);
            description = itemView.findViewById(R.id.tutorialDescription);

        }
    }
}

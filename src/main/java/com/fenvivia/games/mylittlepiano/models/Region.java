/*
 * Holds one region's configuration as read by Jackson: payment method names, categories, top
 * listings, languages, free-form string properties and a product order. Every list and the map
 * start empty, so the getters return non-null unless a setter is handed null.
 */
package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fenvivia.games.mylittlepiano.data.RegionDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Region {

    private String regionId;
    private List<String> paymentMethod = new ArrayList<>();
    private List<Category> categoryInfo =  new ArrayList<>();
    private List<TopListing> topListings = new ArrayList<>();
    private List<String> language = new ArrayList<>();
    private Map<String, String> properties = new HashMap<>();
    /**
     * Kept as given; this class neither sorts nor checks it.
     */
    private List<String> productOrder = new ArrayList<>();

    @JsonIgnore
    public RegionDao.RegionEnum getRegionEnum() {
        switch (regionId.toUpperCase()) {
            case "IN":
                return RegionDao.RegionEnum.IN;

            case "US":
                return RegionDao.RegionEnum.US;
        }

        return RegionDao.RegionEnum.IN;
    }

    public List<TopListing> getTopListings() {
        return topListings;
    }

    public String getRegionId() {
        return regionId;
    }

    public List<String> getLanguage() {
        return language;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setLanguage(List<String> language) {
        this.language = language;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public List<String> getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(List<String> paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void setTopListings(List<TopListing> topListings) {
        this.topListings = topListings;
    }

    public List<Category> getCategoryInfo() {
        return categoryInfo;
    }

    public void setCategoryInfo(List<Category> categoryInfo) {
        this.categoryInfo = categoryInfo;
    }

    public List<String> getProductOrder() {
        return productOrder;
    }

    public void setProductOrder(List<String> productOrder) {
        this.productOrder = productOrder;
    }
}

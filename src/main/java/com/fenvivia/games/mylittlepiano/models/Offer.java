package com.fenvivia.games.mylittlepiano.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * A Product offered to owners of other products, listed by id in linkedProducts. The list starts
 * empty, so an offer without links matches nothing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Offer extends Product {

    private List<String> linkedProducts = new ArrayList<>();

    public List<String> getLinkedProducts() {
        return linkedProducts;
    }

    public void setLinkedProducts(List<String> linkedProducts) {
        this.linkedProducts = linkedProducts;
    }
}

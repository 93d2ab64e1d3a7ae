package com.solrafen.snappii.ui.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reviews of a business as the server pages them: the reviews loaded so far, the average
 * rating and how many reviews there are in all.
 */
public class BusinessReviews implements Serializable {

    /**
     * Starts empty rather than null, but setReviews can replace the list with any list. Its
     * elements must be Serializable for BusinessReviews to serialize, which is why Review is.
     */
    private List<Review> reviews = new ArrayList<>();
    private double averageRating;
    /**
     * Count of all reviews. It can exceed reviews.size() while further pages are not yet loaded.
     */
    private int totalReviews;

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    /**
     * One review: who wrote it, when, the rating given and the text.
     */
    public static class Review implements Serializable {
        private String author;
        /**
         * Kept as the string received. It is not parsed here.
         */
        private String date;
        private double rating;
        private String text;

        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public double getRating() {
            return rating;
        }

        public void setRating(double rating) {
            this.rating = rating;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}

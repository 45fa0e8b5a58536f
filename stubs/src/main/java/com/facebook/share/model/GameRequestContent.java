/* Stand-in for the Facebook SDK's GameRequestContent: a game invite, built with its Builder. */
package com.facebook.share.model;

public final class GameRequestContent {

    /** Which friends the invite may go to. */
    public enum Filters {
        APP_NON_USERS
    }

    private final String message;
    private final Filters filters;

    private GameRequestContent(String message, Filters filters) {
        this.message = message;
        this.filters = filters;
    }

    public String getMessage() {
        return message;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private String message;
        private Filters filters;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message, filters);
        }
    }
}

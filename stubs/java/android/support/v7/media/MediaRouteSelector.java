// Stand-in for the mediarouter-v7 support library (not served), written from the app's callers.
package android.support.v7.media;

import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A set of control categories. A route matches the selector when one of its control filters has
 * one of these categories.
 */
public final class MediaRouteSelector {

    private final List<String> mControlCategories;

    private MediaRouteSelector(List<String> controlCategories) {
        mControlCategories = Collections.unmodifiableList(controlCategories);
    }

    public List<String> getControlCategories() {
        return mControlCategories;
    }

    public boolean hasControlCategory(String category) {
        return category != null && mControlCategories.contains(category);
    }

    public boolean isEmpty() {
        return mControlCategories.isEmpty();
    }

    public boolean matchesControlFilters(List<IntentFilter> filters) {
        if (filters == null) {
            return false;
        }
        // A null filter in the list throws NullPointerException here, whereas the library skips
        // null filters.
        for (IntentFilter filter : filters) {
            for (String category : mControlCategories) {
                if (filter.hasCategory(category)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Equal when both hold the same categories, in any order. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaRouteSelector)) {
            return false;
        }
        List<String> other = ((MediaRouteSelector) o).mControlCategories;
        // The library compares the category lists with List.equals, so there the same categories
        // in a different order are unequal.
        return other.size() == mControlCategories.size() && other.containsAll(mControlCategories);
    }

    @Override
    public int hashCode() {
        // The library returns the list's List.hashCode, which depends on order, instead of this
        // sum.
        int hash = 0;
        for (String category : mControlCategories) {
            hash += category.hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        return "MediaRouteSelector{ controlCategories=" + mControlCategories + " }";
    }

    public static final class Builder {
        private final ArrayList<String> mControlCategories = new ArrayList<>();

        public Builder() {
        }

        /** Adding a category twice keeps one copy. */
        public Builder addControlCategory(String category) {
            if (category == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            if (!mControlCategories.contains(category)) {
                mControlCategories.add(category);
            }
            return this;
        }

        public Builder addControlCategories(Collection<String> categories) {
            if (categories == null) {
                throw new IllegalArgumentException("categories must not be null");
            }
            for (String category : categories) {
                addControlCategory(category);
            }
            return this;
        }

        public Builder addSelector(MediaRouteSelector selector) {
            if (selector == null) {
                throw new IllegalArgumentException("selector must not be null");
            }
            return addControlCategories(selector.getControlCategories());
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(mControlCategories));
        }
    }
}

package com.valdanor.pinduoduo.lego.v8.list;

/**
 * A titled run of list cells, from startPosition to endPosition (inclusive), that the list shows
 * as the active section while it is on screen.
 */
class Section {
    final int startPosition;
    final int endPosition;
    final String title;

    Section(int startPosition, int endPosition, String title) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.title = title;
    }
}

/*
 * Holds only a title string, with the inherited id left unset by the constructor.
 */
package com.obvara.transit.data;

public class Separator extends DataObject {

    private static final long serialVersionUID = 4873046123447776253L;

    private String title;

    public Separator(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}

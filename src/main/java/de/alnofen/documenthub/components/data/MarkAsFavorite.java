/*
 * Names the broadcast action and the intent extra keys used to report favorite-marking results;
 * GalleryLoader refreshes on ACTION when CODE is 0.
 */
package de.alnofen.documenthub.components.data;

public class MarkAsFavorite {
    public static final String ACTION = MarkAsFavorite.class.getSimpleName();
    public static final String CODE = "CODE";
    public static final String ERROR_TXT = "ERROR_TXT";
    public static final String IDS = "IDS";
    public static final String MARK = "MARK";
}

package com.privotra.android.sunshine;

/**
 * The animals that storage holds a photo (COMMONS/animal.jpg) and a sound (COMMONS/animal.wav) for.
 */
public class City {
    /**
     * The click order follows this array, and after the last animal comes the first.
     */
    public static final String[] ANIMALS = {"cat", "dog", "cow"};
}

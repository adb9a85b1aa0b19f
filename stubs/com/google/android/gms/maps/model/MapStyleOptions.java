// Stand-in for Google Play services Maps' MapStyleOptions: holds the style JSON read from a raw resource.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId); Scanner scanner = new Scanner(in, "UTF-8")) {
            return new MapStyleOptions(scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "");
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }

    public String getJson() {
        return json;
    }
}

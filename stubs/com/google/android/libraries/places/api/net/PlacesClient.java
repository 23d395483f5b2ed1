// Stand-in for the Places SDK's client type (see ../Places.java); the app calls none of its
// queries.
package com.google.android.libraries.places.api.net;

public interface PlacesClient {
}

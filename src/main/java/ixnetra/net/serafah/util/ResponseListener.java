/*
 * Callback for a finished request: response text, action name and flags.
 */
package ixnetra.net.serafah.util;

public interface ResponseListener {
    void onResponse(String response, String section, String... extras);
}

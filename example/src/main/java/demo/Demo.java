/*
 * Builds an OkHttpClient from its Builder with no options set.
 */
package demo;

import okhttp3.OkHttpClient;

public class Demo {

    public OkHttpClient client() {
        return new OkHttpClient.Builder().build();
    }
}

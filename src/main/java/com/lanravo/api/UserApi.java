package com.lanravo.api;

import com.lanravo.model.User;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Path;

/**
 * The platform's user endpoints.
 */
public interface UserApi {
    // The grant of a created user comes in this response header.
    String GRANT_HEADER = "X-Lanravo-Grant";

    @POST("/users")
    void createUser(@Body DummyRequest body, Callback<User> callback);

    @POST("/users/{id}/checkin")
    void userCheckin(@Path("id") String id, @Body DummyRequest body, Callback<Response> callback);

    /**
     * The empty JSON body.
     */
    class DummyRequest {
    }
}

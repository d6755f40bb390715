package co.com.ralrerex.rastreo2020;

/**
 * Helper that each request task creates before it opens its own connection. The tasks post
 * their forms themselves, so it holds nothing.
 */
public class RequestHandler {
}

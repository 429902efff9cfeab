/*
 * Stand-in for the HORB ORB library: the handler of asynchronous method results.
 */
package horb.orb;

/**
 * Receives the result of an asynchronous method call.
 */
public interface AsyncMethodHandler {
}

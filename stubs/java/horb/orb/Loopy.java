/*
 * Stand-in for the HORB ORB library: the loop detection state used when sending objects.
 */
package horb.orb;

import java.io.Serializable;

/**
 * Loop detection state of one send. Java serialization resolves shared references itself, so it
 * holds nothing. Serializable because proxies, which are sent by value, keep one.
 */
public class Loopy implements Serializable {

    public Loopy() {
    }
}

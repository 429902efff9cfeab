/*
 * Stand-in for the HORB ORB library: the loop detection state used when receiving objects.
 */
package horb.orb;

/**
 * Loop detection state of one receive. Java serialization resolves shared references itself, so
 * it holds nothing.
 */
public class Goldberg {

    public Goldberg() {
    }
}

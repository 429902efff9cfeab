package com.zentevo.framework;

/**
 * A collection of configurations: each entry is keyed by its id and written as an element
 * named after the sequence, e.g. <code>&lt;LIST collectionName="item"&gt;&lt;item
 * id="a"&gt;...</code>.
 */
public class SequencedConfigurator extends Configurator {

  private static final long serialVersionUID = 10000L;

  /** Name of the elements of the sequence. */
  private String sequenceName;

  /**
   * @param sequenceName name of the elements of the sequence
   */
  public SequencedConfigurator(String sequenceName) {
    super();
    this.sequenceName = sequenceName;
  }

  /**
   * @return the name of the elements of the sequence
   */
  public String getSequenceName() {
    return sequenceName;
  }

  /**
   * Equal when the entries and the sequence name are.
   */
  public boolean equals(Object obj) {
    // super.equals already requires the same class, so the cast below cannot fail. The inherited
    // keys-only hashCode still agrees with this equality.
    if (!super.equals(obj)) {
      return false;
    }
    String other = ((SequencedConfigurator) obj).sequenceName;
    // Null-tolerant: two sequences built with a null name are equal.
    return sequenceName == null ? other == null : sequenceName.equals(other);
  }
}

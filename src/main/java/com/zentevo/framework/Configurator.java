package com.zentevo.framework;

import com.zentevo.data.MultiData;

import java.io.Serializable;

/**
 * Configuration tree of a service, read from its service file: text leaves under their tag,
 * sub-trees for nested elements. A missing key reads as null.
 */
public class Configurator extends MultiData implements Serializable {

  private static final long serialVersionUID = 10000L;

  /**
   * Builds an empty configuration.
   */
  public Configurator() {
    // Equality comes from MultiData, which compares exact classes, so a Configurator never equals
    // a plain MultiData of the same content.
    super();
  }
}

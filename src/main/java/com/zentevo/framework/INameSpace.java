package com.zentevo.framework;

/**
 * An object that names its own topic.
 */
public interface INameSpace {

  /**
   * @return the topic of the object.
   */
  String getTopic();
}

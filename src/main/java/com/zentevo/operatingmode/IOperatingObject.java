package com.zentevo.operatingmode;

import com.zentevo.framework.TechnicalException;

/**
 * An object with a life cycle: initialized, started, stopped and disposed.
 */
public interface IOperatingObject {

  /**
   * Initializes the object.
   *
   * @exception OperatingModeException the object can not be initialized in its current mode
   * @exception TechnicalException the initialization failed
   */
  void init() throws OperatingModeException, TechnicalException;

  /**
   * Starts the object.
   *
   * @exception OperatingModeException the object can not be started in its current mode
   * @exception TechnicalException the start failed
   */
  void start() throws OperatingModeException, TechnicalException;

  /**
   * Stops the object.
   *
   * @exception OperatingModeException the object can not be stopped in its current mode
   * @exception TechnicalException the stop failed
   */
  void stop() throws OperatingModeException, TechnicalException;

  /**
   * Releases the object.
   *
   * @exception OperatingModeException the object can not be disposed in its current mode
   * @exception TechnicalException the release failed
   */
  void dispose() throws OperatingModeException, TechnicalException;
}

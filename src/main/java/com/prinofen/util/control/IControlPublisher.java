package com.prinofen.util.control;

/**
 * Receives the controls whose value or quality changed.
 */
public interface IControlPublisher
{
    /**
     * Publishes the current value of a control.
     * @param aControl the control
     */
    void publishValue( IControl aControl );
}

package com.zentevo.framework;

import com.zentevo.operatingmode.IStatefulObject;

/**
 * Context of a service inside a container: the service operations relayed to the service,
 * together with the life cycle and the state of the stateful object that holds it.
 * <p>
 * The server side implementation is <code>Handler</code>; a remote process reaches it through
 * <code>Handler_Proxy</code>.
 */
public interface IHandler extends IService, IStatefulObject {
}

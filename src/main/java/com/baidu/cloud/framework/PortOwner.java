/*
 * Gives access to a component's input and output ports for linking.
 */
package com.baidu.cloud.framework;

public interface PortOwner {
    InPort getInPort();

    OutPort getOutPort();
}

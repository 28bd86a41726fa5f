/*
 * Direction tags for ports. Only OUT-to-IN links pass the ports' checks.
 */
package com.baidu.cloud.framework;

public enum PortDirection {
    UNKNOWN,
    OUT,
    IN
}

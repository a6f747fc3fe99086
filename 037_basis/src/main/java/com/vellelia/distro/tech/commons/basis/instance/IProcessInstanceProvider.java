/*
 * Contract for supplying an identifier for the running application instance.
 */
package com.vellelia.distro.tech.commons.basis.instance;

public interface IProcessInstanceProvider {

        String getInstanceId();
}

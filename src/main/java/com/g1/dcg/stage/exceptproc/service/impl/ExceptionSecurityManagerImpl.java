/*
 * Supplies the current user name and an ExceptionSecurity built from the product security manager.
 */
package com.g1.dcg.stage.exceptproc.service.impl;

import com.g1.dcg.stage.exceptproc.service.ExceptionSecurity;
import com.g1.dcg.stage.exceptproc.service.ExceptionSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityManager;

public class ExceptionSecurityManagerImpl implements ExceptionSecurityManager {

    ProductSecurityManager productSecurityManager;
    ExceptionSecurity exceptionSecurity;

    /**
     * Setting the manager also builds ExceptionSecurity and registers its security type.
     * getExceptionSecurity returns null until this setter has run, and each call to the setter
     * registers the type again.
     */
    public void setProductSecurityManager(ProductSecurityManager productSecurityManager) {
        this.productSecurityManager = productSecurityManager;
        this.exceptionSecurity = new ExceptionSecurity(productSecurityManager);
        exceptionSecurity.registerSecurityType();
    }

    @Override
    public String getUserName() {
        return productSecurityManager.getCurrentLoggedInUsername();
    }

    @Override
    public ExceptionSecurity getExceptionSecurity() {
        return exceptionSecurity;
    }
}

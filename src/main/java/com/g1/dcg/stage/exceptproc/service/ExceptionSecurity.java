/*
 * Guards exception data through a product security manager by mapping dataflows and dataflow
 * stages to controlled entities of one registered type. registerSecurityType declares that type
 * with read, write and delete permissions. createEntity and deleteEntity add or remove the
 * per-dataflow or per-stage entities, and the has and check methods ask the manager about one
 * permission on the type alone, on a dataflow, or on a stage. Ids come only from getDataflowId and
 * getStageLabelId, so creation, deletion and permission calls agree on them. The enabled flag,
 * true from construction, gates only creation and deletion, never the permission calls.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;

/*******************************************************************************
 * This class provides security module related security such as 
 * register/create/delete controlled entities and check user access.
 *******************************************************************************/
public class ExceptionSecurity
{
    /**
     * Name of the controlled entity type; every manager call in this class passes it, so
     * registration, entities and permission calls all refer to the same type.
     */
    private static final String EXCEPTIONS_SECURITY_TYPE = "Business Steward Module.Exceptions";
    ProductSecurityManager productSecurityManager;

    /**
     * Starts true; enable and disable toggle it, and createEntity and deleteEntity do nothing
     * while it is false.
     */
    private boolean enabled = true;
    
    /******************************************************************
     * Enables creating and deleting controlled entities.
     *******************************************************************/
    public void enable()
    {
      this.enabled = true;
    }
    
    /******************************************************************
     * Disables creating and deleting controlled entities.
     *******************************************************************/
    public void disable()
    {
      this.enabled = false;
    }

    public ExceptionSecurity(ProductSecurityManager productSecurityManager)
    {
        this.productSecurityManager = productSecurityManager;
    }
    
    /**
     * Declares the entity type with the three permissions that the has and check methods ask
     * about; the type must be registered before entities of it are used.
     */
    public void registerSecurityType()
    {
        productSecurityManager.registerControlledEntityType(EXCEPTIONS_SECURITY_TYPE, 
                ProductSecurityPermission.READ,
                ProductSecurityPermission.WRITE,
                ProductSecurityPermission.DELETE );       
    }
    
    /**
     * Passes null instead of an entity id, so the question is put for the exception type as a
     * whole rather than for any dataflow or stage.
     */
    public boolean hasRead()
    {
        return productSecurityManager.hasPermission( null,  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.READ );
    }
    
    public boolean hasWrite()
    {
        return productSecurityManager.hasPermission( null,  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.WRITE );
    }
    
    public boolean hasDelete()
    {
        return productSecurityManager.hasPermission( null,  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.DELETE );
    }

    /**
     * Asks about the entity "Dataflow[name]"; unlike hasRead it returns nothing, so the outcome of
     * a denied permission is whatever checkPermission does.
     */
    public void checkRead(String dataflowName)
    {
        productSecurityManager.checkPermission( getDataflowId(dataflowName),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.READ );
    }
    
    public void checkWrite(String dataflowName)
    {
        productSecurityManager.checkPermission( getDataflowId(dataflowName),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.WRITE );
    }
    
    public void checkDelete(String dataflowName)
    {
        productSecurityManager.checkPermission( getDataflowId(dataflowName),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.DELETE );
    }
    
    public boolean hasRead(String dataflowName)
    {
        return (productSecurityManager.hasPermission( getDataflowId(dataflowName),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.READ ) );
    }

    public boolean hasWrite(String dataflowName)
    {
        return (productSecurityManager.hasPermission( getDataflowId(dataflowName),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.WRITE ) );
    }
    
    /**
     * Registers the dataflow's entity, for example "Dataflow[Orders]" for a dataflow named Orders;
     * skipped while disabled.
     */
    public void createEntity(String dataflowName)
    {
        if (enabled)
        {
            productSecurityManager.createControlledEntity( 
                    EXCEPTIONS_SECURITY_TYPE, 
                    getDataflowId( dataflowName ), 
                    true );
        }
    }
    
    public void deleteEntity(String dataflowName)
    {
        if (enabled)
        {
            productSecurityManager.deleteControlledEntity( 
                    EXCEPTIONS_SECURITY_TYPE, 
                    getDataflowId( dataflowName ) );
        }
    }

    /**
     * Stage-level variants use ids such as "DataflowStage[Orders].[Validate]" for dataflow Orders
     * and stage Validate, so a stage permission is asked about separately from its dataflow's.
     */
    public void checkRead(String dataflowName, String stageLabel)
    { 
        productSecurityManager.checkPermission( getStageLabelId( dataflowName, stageLabel ),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.READ );
    }
    
    public void checkWrite(String dataflowName, String stageLabel)
    {
        productSecurityManager.checkPermission( getStageLabelId( dataflowName, stageLabel ),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.WRITE );
    }
    
    public void checkDelete(String dataflowName, String stageLabel)
    {
        productSecurityManager.checkPermission( getStageLabelId( dataflowName, stageLabel ),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.DELETE );
    }
    
    public boolean hasRead(String dataflowName, String stageLabel)
    {
        return (productSecurityManager.hasPermission( getStageLabelId( dataflowName, stageLabel ), 
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.READ ) );
    }

    public boolean hasWrite(String dataflowName, String stageLabel)
    {
        return (productSecurityManager.hasPermission( getStageLabelId( dataflowName, stageLabel ),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.WRITE ) );
    }
    
    public boolean hasDelete(String dataflowName, String stageLabel)
    {
        return (productSecurityManager.hasPermission( getStageLabelId( dataflowName, stageLabel ),  
                EXCEPTIONS_SECURITY_TYPE,
                ProductSecurityPermission.DELETE ) );
    }

    /**
     * Passes the stage id followed by the dataflow id built from the same dataflow name; nothing
     * happens while disabled.
     */
    public void createEntity(String dataflowName, String stageLabel)
    {
        if (enabled)
        {
            productSecurityManager.createControlledEntity( EXCEPTIONS_SECURITY_TYPE, 
                                                           getStageLabelId( dataflowName, stageLabel ),
                                                           getDataflowId( dataflowName ),
                                                           true);
            }
    }
    
    /**
     * Deletes only the stage entity; the dataflow entity created by createEntity(String) is left
     * in place.
     */
    public void deleteEntity(String dataflowName, String stageLabel)
    {
        if (enabled)
        {
            productSecurityManager.deleteControlledEntity( EXCEPTIONS_SECURITY_TYPE, 
                                                           getStageLabelId( dataflowName, stageLabel ) );
        }
    }

    /**
     * Names are concatenated as they are, so a null name yields "Dataflow[null]".
     */
    private String getDataflowId( String dataflowName )
    {
        return "Dataflow[" + dataflowName + "]";
    }

    private String getStageLabelId( String dataflowName, String stageLabel )
    {
        return "DataflowStage[" + dataflowName + "].[" + stageLabel + "]";
    }
  
}

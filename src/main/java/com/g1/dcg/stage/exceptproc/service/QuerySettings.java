/*
 * Holds the paging, sorting, filtering and permission options for an exception query and applies
 * them to a Select that the caller supplies. buildExceptionSelect collects field names, operators
 * and values in three parallel lists. It builds one bind-marker clause per name through
 * QueryUtils.getClause, appends any contains clauses, joins them all with AND, and then binds the
 * collected values in order. When a security check is requested and the user lacks a required
 * permission, the query is limited to rows whose username is the current user's.
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.repo.ExceptionDataBean;
import com.pb.spectrum.api.persistence.query.Clause;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.persistence.query.StatementBuilder;
import com.pb.spectrum.api.security.ProductSecurityPermission;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuerySettings implements Serializable {
    public static int PERMISSIONS_WRITE = 2;

    private List<FilterOption> queryFields;
    private List<FilterOption> filterOptions;
    private List<SortField> sortFields;
    private long startWith;    
    private long size;
    
    //default with WRITE permissions
    private int permissionsMask = PERMISSIONS_WRITE;

    private boolean includeExceptionsInSameGroup;
    private boolean includeGroupedNonExceptionsInSameGroup; 
         
	public List<FilterOption> getQueryFields() {
		return queryFields;
	}
	public void setQueryFields(List<FilterOption> queryFields) {
		this.queryFields = queryFields;
	}
	public List<FilterOption> getFilterOptions() {
		return filterOptions;
	}
	public void setFilterOptions(List<FilterOption> filterOptions) {
		this.filterOptions = filterOptions;
	}
	public List<SortField> getSortFields() {
		return sortFields;
	}
	public void setSortFields(List<SortField> sortFields) {
		this.sortFields = sortFields;
	}
    public long getStartWith() {
        return startWith;
    }
    public void setStartWith(long startWith) {
        this.startWith = startWith;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    public int getPermissionsMask() {
        return permissionsMask;
    }
    /**
     * Zero and negative masks are ignored, so the previous value is kept; it starts as
     * PERMISSIONS_WRITE.
     */
    public void setPermissionsMask(int permissionsMask) {
        if (permissionsMask > 0) {
            this.permissionsMask = permissionsMask;
        }    
    }
    public boolean getIncludeExceptionsInSameGroup() {
        return this.includeExceptionsInSameGroup;
    }

    public void setIncludeExceptionsInSameGroup(boolean includeExceptionsInSameGroup) {
        this.includeExceptionsInSameGroup = includeExceptionsInSameGroup;
    }
    public boolean getIncludeGroupedNonExceptionsInSameGroup() {
        return this.includeGroupedNonExceptionsInSameGroup;
    }
    public void setIncludeGroupedNonExceptionsInSameGroup(boolean includeGroupedNonExceptionsInSameGroup) {
        this.includeGroupedNonExceptionsInSameGroup = includeGroupedNonExceptionsInSameGroup;
    }
    /**
     * Changes and returns the Select it was given. es is only read when checkSecurity is true,
     * because the && short-circuits before filterByCurrentUser is called.
     */
    public Select buildExceptionSelect(boolean checkSecurity, Select preparedStatement, ExceptionSecurity es, ExceptionSecurityManager esm)
    {
        List<String> statementKeys = new ArrayList<String>();
        List<Object> statementValues = new ArrayList<Object>();
        List<FilterOption.Operator> statementOperators = new ArrayList<FilterOption.Operator>();

        List<Clause> extraStatements = new ArrayList<Clause>();


        if (queryFields!=null) {
            for (FilterOption field : this.getQueryFields()) {
                // Domain and metric are matched as members of the conditions collection. Their
                // value is embedded in the clause rather than bound, so they add nothing to the
                // parameter list.
                if ("domain".equals(field.getFieldName()) || "metric".equals(field.getFieldName())) {
                    extraStatements.add(QueryUtils.getContainsClause("conditions", field.getFieldName(), field.getValue()));
                } else {
                    statementKeys.add(field.getFieldName());
                    statementValues.add(field.getValue());
                    statementOperators.add(field.getOperator());
                }
            }
        }
        // Filter options name data fields.
        if (filterOptions!=null) {
            for (FilterOption field : this.getFilterOptions()) {
                // Each name is converted by ExceptionDataBean to its schema form and placed under
                // the data prefix.
                statementKeys.add("data." + ExceptionDataBean.getSchemaFieldNameFromDataFieldName(field.getFieldName()));
                statementValues.add(field.getValue());
                statementOperators.add(field.getOperator());
            }
        }
        boolean needSecurityCheck = checkSecurity && filterByCurrentUser(es);
        if (needSecurityCheck) {
            statementKeys.add("username");
            statementValues.add(getUserName(esm));
            statementOperators.add(FilterOption.Operator.equal);
        }

        if (statementKeys.size() > 0 || extraStatements.size()>0) {

            Clause[] statements = new Clause[statementKeys.size() + extraStatements.size()];

            // Keyed clauses fill the first slots and the contains clauses follow; i carries over
            // from the first loop, so the second loop continues where it stopped.
            int i;
            for (i = 0; i < statementKeys.size(); i += 1) {
                statements[i] = QueryUtils.getClause(statementKeys.get(i), statementOperators.get(i), false);
            }
            for (Clause c : extraStatements) {
                statements[i] = c;
                i += 1;
            }

            preparedStatement.where(StatementBuilder.and(statements));

            // Values are bound in the order their keys were collected, which is also the order of
            // the bind markers built above, so the three lists must stay aligned.
            for (Object value : statementValues) {
                preparedStatement.addParameter(value);
            }
        }

        if(this.getSortFields()!=null)
        {
            for(SortField sf:this.getSortFields())
            {
                String fieldName = sf.getFieldname();
                // Prefixes are stripped by length: "metadata:" is 9 characters and "Exception." is
                // 10, so "Exception.status" sorts on "status". Any other name is treated as a data
                // field.
                if (fieldName.indexOf("metadata:") == 0) {
                    fieldName = fieldName.substring(9);
                } else if (fieldName.indexOf("Exception.") == 0) {
                    fieldName = fieldName.substring(10);
                } else {
                    fieldName = "data." + ExceptionDataBean.getSchemaFieldNameFromDataFieldName(fieldName);
                }
                preparedStatement.orderBy(fieldName, sf.isAscending());
            }
        }

        //skip the first startWith results, if set
        if (this.getStartWith()>0) {
            // The long offset is cast to int, so values beyond the int range wrap.
            preparedStatement.setSkipResults((int) this.getStartWith());
        }

        //size is set, set max results; otherwise use the default maximum
        int maxRecords = (int) this.getSize();
        // A size of zero or less, or one that wraps negative in the int cast, falls back to
        // QueryUtils.MAXIMUM_EXCEPTIONS, which is 5000 rows.
        if (maxRecords > 0) {
            preparedStatement.setMaxResults((int) this.getSize());
        } else {
            preparedStatement.setMaxResults(QueryUtils.MAXIMUM_EXCEPTIONS);
        }

        return preparedStatement;
    }

    /**
     * Returns true when the mask asks for WRITE and the user lacks write, or asks for DELETE and
     * the user lacks delete. A user holding every requested right is not limited to their own
     * username.
     */
    private boolean filterByCurrentUser(ExceptionSecurity es) {
        //if WRITE permissions required, make sure we have write
        if (((this.getPermissionsMask() & ProductSecurityPermission.WRITE.getMask()) > 0)
        && !es.hasWrite()) {
            return true;
        }
        //if DELETE permissions required, make sure we have delete
        if (((this.getPermissionsMask() & ProductSecurityPermission.DELETE.getMask()) > 0)
            && !es.hasDelete()) {

            return true;
        }

        return false;
    }

    private String getUserName(ExceptionSecurityManager esm)  { return esm.getUserName(); }
}

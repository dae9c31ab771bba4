/*
 * Sorts exception versions ascending by the integer after the first two characters of the version
 * string, so a remainder of "10" sorts after "9".
 */
package com.g1.dcg.stage.exceptproc.service;

import com.g1.dcg.stage.exceptproc.service.repo.PersistentExceptionVersion;

import java.util.Comparator;

/**
 * Order exception versions based on the version number 
 */
public class ExceptionVersionComparator implements Comparator<PersistentExceptionVersion>
{
    @Override
    public int compare( PersistentExceptionVersion o1, PersistentExceptionVersion o2 )
    {
        int i1 = Integer.parseInt( o1.getExceptionVersion().getVersion().substring( 2 ) );
        int i2 = Integer.parseInt( o2.getExceptionVersion().getVersion().substring( 2 ) );
        return i1 - i2;
    }
}

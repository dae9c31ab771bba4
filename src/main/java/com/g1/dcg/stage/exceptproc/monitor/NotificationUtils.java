/*
 * Resolves notification destinations to email addresses. Entries that pass the Apache Commons
 * EmailValidator are kept as given. Other entries are looked up as user names among the supplied
 * accounts and replaced by that account's email.
 */
package com.g1.dcg.stage.exceptproc.monitor;

import com.g1.cdq.util.StringUtil;
import com.pb.spectrum.api.security.AccountInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.validator.routines.EmailValidator;

public class NotificationUtils { 

	private static final Log log = LogFactory.getLog(NotificationUtils.class);

	/**
	 * Keeps the order of destinations and does not remove duplicates. The first account with a
	 * matching name ends the search; a name matching no user, or a user with a blank email, is
	 * dropped with a warning.
	 */
	public static List<String> getDestinations(List<String> destinations, Collection<AccountInfo> users)
	{
		List<String> updatedList = new ArrayList<String> ();
		for (String destination : destinations)
		{
			if (isValidEmailAddress(destination))
			{
				updatedList.add(destination);
				continue;
			}
			
			boolean found = false;
			for (AccountInfo accountInfo : users)
			{
				if (destination.equals(accountInfo.getUsername()))
				{
					String email = accountInfo.getEmailAddress();
					
					if (! StringUtil.isBlank(email))
						updatedList.add(email);
					else
						log.warn("Cannot send notification to user " + destination + " - no email address setup");
					
					found = true;
					break;
				}
			}
			if (! found)
				log.warn("Cannot send notification to " + destination + " - not a valid user");
		}
		return updatedList;
	}
	
	private static boolean isValidEmailAddress(String destination)
	{
	    // Uses the validator's shared instance.
	    return EmailValidator.getInstance().isValid(destination);
    }
}

// Stand-in for the maker's error notification library (com.lorlanor.log), which no registry
// serves: it logs the subject and the exception at error level.
package com.lorlanor.log.notifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogNotifier {
	private static final Logger LOGGER = LoggerFactory.getLogger( LogNotifier.class );

	public void send( String subject, Exception e ) {
		LOGGER.error( "Notification [{}]", subject, e );
	}
}

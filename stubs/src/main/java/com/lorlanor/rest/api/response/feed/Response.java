// Stand-in for the maker's REST library (com.lorlanor.rest), which no registry serves: the
// JSON error body that AuthenticationFilter fills and Jackson writes.
package com.lorlanor.rest.api.response.feed;

public class Response {

	private String message;
	private int status;
	private String errorCode;
	private String error;
	private String referenceId;
	private String helpLink;

	public String getMessage() {
		return message;
	}

	public void setMessage( String message ) {
		this.message = message;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus( int status ) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode( String errorCode ) {
		this.errorCode = errorCode;
	}

	public String getError() {
		return error;
	}

	public void setError( String error ) {
		this.error = error;
	}

	public String getReferenceId() {
		return referenceId;
	}

	public void setReferenceId( String referenceId ) {
		this.referenceId = referenceId;
	}

	public String getHelpLink() {
		return helpLink;
	}

	public void setHelpLink( String helpLink ) {
		this.helpLink = helpLink;
	}
}

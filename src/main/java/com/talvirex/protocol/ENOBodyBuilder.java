package com.talvirex.protocol;

/** Builds the data of a request: a query string (String) or raw bytes. */
public interface ENOBodyBuilder {
	Object buildRequestData();
}

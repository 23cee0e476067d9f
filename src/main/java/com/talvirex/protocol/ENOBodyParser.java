package com.talvirex.protocol;

/** Receives the data of a reply, or null with isError when the request failed. */
public interface ENOBodyParser {
	void parseRequestData(byte[] data, boolean isError);
}

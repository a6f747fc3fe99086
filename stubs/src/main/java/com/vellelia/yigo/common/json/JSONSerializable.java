/*
 * Stand-in (stubs/) for the Yigo platform's JSONSerializable: an object that writes itself to and
 * reads itself from org.json. Implementors have a public no-arg constructor.
 */
package com.vellelia.yigo.common.json;

import org.json.JSONObject;

public interface JSONSerializable {

	public JSONObject toJSON() throws Throwable;

	public void fromJSON(JSONObject json) throws Throwable;
}

/*
 * Callback given each JSON object matched by a path; implementations mutate the node in place.
 */
package com.vellelia.distro.tech.yigosupport.extension.dee.impl;

import com.alibaba.fastjson.JSONObject;

public interface NodeItr
{
	void process(JSONObject node);
	
}

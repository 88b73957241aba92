/*
 * Builds a JSON request body through chained calls on a builder that starts with the cached
 * session id and a protocol version. The member cache is read on construction and again in
 * withUserId. Without cached member info, the session id is an empty string and the user id is
 * "0". Each with call overwrites an existing key, and toJsonString serializes the current state.
 */
package com.cyvolio.share.util;

import com.cyvolio.share.XlShareApplication;
import com.cyvolio.share.service.DownloadEngine;
import com.cyvolio.share.service.MemberInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestBuilder {
    private JSONObject params;
    
    public RequestBuilder() throws JSONException{
    	params = new JSONObject();

    	MemberInfo memberInfo = DownloadEngine.getInstance(XlShareApplication.instance).getMemberInfoCache();
    	if (memberInfo != null){
    		params.put("session_id", memberInfo.session_id);
    	}else{
    		params.put("session_id", "");
    	}
    	params.put("XL_LocationProtocol", "1.0");
 	}

 	public RequestBuilder withUserId()throws JSONException {
 		
 		MemberInfo memberInfo = DownloadEngine.getInstance(XlShareApplication.instance).getMemberInfoCache();
 		if (memberInfo != null){
 			// The user id is sent as a decimal string, not as a JSON number.
 			params.put("user_id", Long.toString(memberInfo.userid));
 		}else{
 			params.put("user_id", "0");
 		}
 		return this;
 	}
 	
 	public RequestBuilder withCommand(String cmd)throws JSONException {
 		params.put("Command_id", cmd);
 		return this;
 	}
 	
 	public RequestBuilder with(String key, String value)throws JSONException {
 		params.put(key, value);
 		return this;
 	}

 	public String toJsonString(){
 		return params.toString();
 	}
 }

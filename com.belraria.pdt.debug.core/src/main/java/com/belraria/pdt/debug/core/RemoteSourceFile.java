/*
 * Value object naming one script from a remote debug session by session id, source path, script id
 * and a built-in flag. DebugSourceCache reads the session and script ids to fetch the script and
 * the path to place it in the cache. Equality covers all four fields.
 */
package com.belraria.pdt.debug.core;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.PlatformObject;

public class RemoteSourceFile extends PlatformObject {
	
    private String sessionId;
    private String sourcePath;
    private int scriptId;
    private boolean builtIn;

    
    public RemoteSourceFile(String sessionId, String sourcePath, int scriptId, boolean builtIn) {
    	this.sessionId = sessionId;
        this.sourcePath = sourcePath;
        this.scriptId = scriptId;
        this.builtIn = builtIn;
    }


    public String getSessionId() {
        return sessionId;
    }    
    
    public String getSourcePath() {
        return sourcePath;
    }    

    public int getScriptId() {
        return scriptId;
    }    

    public boolean isBuiltIn() {
        return builtIn;
    }    
    

	/**
	 * Uses the last segment of the location SourceUtil derives from the path; without a path the
	 * name is builtIn or unknown, depending on the flag.
	 */
	public String getName() {
        if (sourcePath != null) {
        	IPath path = new Path(SourceUtil.getLocation(sourcePath));
        	return path.lastSegment();
        } else {
        	return builtIn ? "builtIn" : "unknown";
        }
	}

    
	/**
	 * Standard 31-based combination over the same fields as equals, with null strings counting as
	 * 0 and the boolean using Boolean.hashCode's 1231/1237, so equal objects hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		result = prime * result + ((sourcePath == null) ? 0 : sourcePath.hashCode());
		result = prime * result + scriptId;
		result = prime * result + (builtIn ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// instanceof also accepts subclasses.
		if (!(obj instanceof RemoteSourceFile))
			return false;
		RemoteSourceFile other = (RemoteSourceFile) obj;
		if (sessionId == null ? other.sessionId != null : ! sessionId.equals(other.sessionId))
			return false;
		if (sourcePath == null ? other.sourcePath != null : ! sourcePath.equals(other.sourcePath))
			return false;
		if (scriptId != other.scriptId)
			return false;
		if (builtIn != other.builtIn)
			return false;
		return true;
	}

}

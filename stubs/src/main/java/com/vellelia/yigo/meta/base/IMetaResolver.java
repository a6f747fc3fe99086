// Stand-in for the Yigo platform's IMetaResolver: read access to the files of one solution.
// Paths are relative to the resolver's root (the prefix given to IMetaResolverFactory.newMetaResolver),
// separated by '/', without a leading '/', e.g. "Enhance.xml", "DataObject/YBS_AccessLog.xml".
package com.vellelia.yigo.meta.base;

import java.io.InputStream;
import java.util.List;

public interface IMetaResolver {

	/** The content of the file at path, or null when the solution has no such file. */
	InputStream read(String path) throws Exception;

	/** The paths (relative to the root, no leading '/') of every file below folder ("" = the whole solution), at any depth. */
	List<String> list(String folder) throws Exception;
}

package mellevex.util;

import java.io.File;

import mellevex.imsession.IMEnvBase;

/**
 * Where a study's files are kept: the original objects (DATA) and the processed copies the
 * viewer reads (PROCESSED), each in a folder per study under the repository folder (REPOSITORY).
 */
public class RepositoryHandler
{
	public static final int DATA = 0;
	public static final int PROCESSED = 1;

	private static final String[] KIND_FOLDERS = { "data", "processed" };

	/** The study's folder of that kind, null for an unknown kind or a study UID that is no folder name. */
	public static String getLocation(int ikind, String sstudy)
	{
		if (ikind < 0 || ikind >= KIND_FOLDERS.length || sstudy == null || sstudy.length() == 0
			|| sstudy.indexOf('/') != -1 || sstudy.indexOf('\\') != -1 || sstudy.startsWith("."))
			return null;
		String sroot = IMEnvBase.getEnv("REPOSITORY");
		if (sroot == null)
			return null;
		return new File(sroot, KIND_FOLDERS[ikind] + "/" + sstudy).getPath();
	}
}

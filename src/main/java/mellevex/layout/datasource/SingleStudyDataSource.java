package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** A data source over one study (a row of the study table, by study UID SYUI). */
public class SingleStudyDataSource extends DBLayoutDataSource
{
	public SingleStudyDataSource(IMSession session, String sstudyUID)
	{
		super(session, null, IMEnvBase.getEnv("STUDYTBL"), "SYUI", sstudyUID);
	}
}

/*
 * Runs an upgrade step that looks up the ids of five applications and passes a fixed list of app
 * and entity mappings to the platform permission helper, which appends the permissions.
 */
package kd.mmc.fmm.mservice.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description: 产品数据平台权限升级方案
 */
public class PermissionByAppEntNumUpgrade {

	/**
	 * @Description：按应用与实体编码的映射追加权限
	 */
	public static UpgradeResult appendPermByAppEntNumMapUpgrade() {
		UpgradeResult upgradeResult = new UpgradeResult();
		AppInfo fmmInfo = AppMetadataCache.getAppInfo("fmm");
		AppInfo pdmInfo = AppMetadataCache.getAppInfo("pdm");
		AppInfo mpdmInfo = AppMetadataCache.getAppInfo("mpdm");
		AppInfo propInfo = AppMetadataCache.getAppInfo("prop");
		// 基础数据（sbd）
		AppInfo sbdInfo = AppMetadataCache.getAppInfo("sbd");

		// Holds eight triples, each made of a first app id, an entity number and a second app id.
		// Seven use the pdm id as the second app and the last uses the prop id.
		List<Object[]> appIdEntNumMapObjList =
			Arrays.asList(new Object[][] {{fmmInfo.getId(), "pdm_mftbom", pdmInfo.getId()},
				{fmmInfo.getId(), "pdm_route", pdmInfo.getId()},
				{mpdmInfo.getId(), "mpdm_bomtype", pdmInfo.getId()},
				{mpdmInfo.getId(), "pdm_featuredefinition", pdmInfo.getId()},
				{mpdmInfo.getId(), "mpdm_configmatrix", pdmInfo.getId()},
				{sbdInfo.getId(), "bd_configcodeattr", pdmInfo.getId()},
				{sbdInfo.getId(), "bd_configcoderule", pdmInfo.getId()},
				{fmmInfo.getId(), "fmm_programe", propInfo.getId()}
		});
		StringBuilder pProcessInfo = new StringBuilder();
		PermissionServiceHelper.appendPermByAppEntNumMapUpgrade(appIdEntNumMapObjList, pProcessInfo);
		// Success is set unconditionally once the helper returns. An exception thrown by the
		// helper propagates to the caller instead.
		upgradeResult.setSuccess(true);
		return upgradeResult;
	}
}

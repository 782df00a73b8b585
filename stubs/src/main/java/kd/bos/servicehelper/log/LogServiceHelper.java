// Stand-in for the platform's log service: writes operation logs to table T_LOG_OPERATION
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final String INSERT = "INSERT INTO T_LOG_OPERATION (FID, FUSERID, FORGID, FOPTIME, FBIZAPPID, "
            + "FBIZOBJID, FOPNAME, FOPDESCRIPTION, FCLIENTTYPE, FCLIENTIP) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    public static void addLog(AppLogInfo log) {
        DB.update(DBRoute.basedata, INSERT, row(log));
    }

    public static void addBatchLog(List<AppLogInfo> logs) {
        List<Object[]> rows = new ArrayList<>(logs.size());
        for (AppLogInfo log : logs) {
            rows.add(row(log));
        }
        DB.executeBatch(DBRoute.basedata, INSERT, rows);
    }

    private static Object[] row(AppLogInfo log) {
        return new Object[] {UUID.randomUUID().toString(), log.getUserID(), log.getOrgID(),
                log.getOpTime(), log.getBizAppID(),
                log.getBizObjID(), log.getOpName(), log.getOpDescription(), log.getClientType(), log.getClientIP()};
    }
}

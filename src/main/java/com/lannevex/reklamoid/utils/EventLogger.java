/*
 * Writes messages to Android's Logcat and also saves each one as a row in the event-log table, and
 * records play events in the play-log table. A message is kept only if its level constant is at
 * least the minimum given at construction; the default minimum, VERBOSE, passes every level. Each
 * database insert runs on a new thread, so callers are not blocked by the write, and rows from
 * separate calls may land in any order.
 */
package com.lannevex.reklamoid.utils;

import android.content.Context;
import android.util.Log;

import com.lannevex.reklamoid.models.entity.EventLogEntity;
import com.lannevex.reklamoid.models.entity.PlayLogEntity;
import com.lannevex.reklamoid.services.data.database.ReklamoDatabase;
import com.lannevex.reklamoid.services.data.table.EventLogDao;
import com.lannevex.reklamoid.services.data.table.PlayLogDao;

import java.util.Calendar;
import java.util.Date;

public class EventLogger implements IEventLogger {
    /**
     * Level threshold: with WARN (3), e and w are logged while i and v are dropped.
     */
    private int mMinLogLevel = 0;

    /**
     * Ascending severity; the numbers only matter for the >= comparison against mMinLogLevel.
     */
    public static final int VERBOSE = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;

    private EventLogDao errorLogDao;
    private PlayLogDao playLogDao;

    public EventLogger(Context context){
        this(context,VERBOSE);
    }

    public EventLogger(Context context, int minLogLevel){
        mMinLogLevel = minLogLevel;

        // Both DAOs come from the same database instance and are held for the logger's lifetime.
        errorLogDao = ReklamoDatabase.getInstance(context).eventLogDao();
        playLogDao = ReklamoDatabase.getInstance(context).playLogDao();
    }


    private void logEvent(String tag, String message, Throwable throwable, String level){
        final Date eventTime = Calendar.getInstance().getTime();
        String stackTrace = null;
        if(throwable!=null){
            // The stack trace is turned into text on the caller's thread, before the insert is
            // handed to the new thread.
            stackTrace = Log.getStackTraceString(throwable);
        }

        // The id is passed as null, and the level is stored as a label such as "WARNING", not as
        // the numeric constant.
        final EventLogEntity log = new EventLogEntity(null,eventTime,tag,message,level, stackTrace);

        // A fresh thread per event: if its insert throws, only that thread ends and the caller
        // never sees the failure.
        Thread t = new Thread(new Runnable() {
            public void run()
            {
                errorLogDao.create(log);
            }
        });

        t.start();
    }

    private void logPlay(Long playLogID){
        final Date eventTime = Calendar.getInstance().getTime();
        // The argument goes into the second constructor slot, which the play-log DAO binds to
        // playlistItemID; the play time is taken now, on the caller's thread.
        final PlayLogEntity playLogEntity = new PlayLogEntity(null,playLogID,eventTime);

        Thread t = new Thread(new Runnable() {
            public void run()
            {
                playLogDao.create(playLogEntity);
            }
        });

        t.start();
    }

    public void e(String tag, String message, Throwable throwable){
        if(ERROR >= mMinLogLevel){
            Log.e(tag, message,throwable);
            this.logEvent(tag,message,throwable,"ERROR");
        }
    }

    public void e(String tag, String message){
        if(ERROR >= mMinLogLevel){
            Log.e(tag,message);
            this.logEvent(tag,message,null,"ERROR");
        }
    }

    public void w(String tag, String message, Throwable throwable){
        if(WARN >= mMinLogLevel){
            Log.w(tag, message,throwable);
            this.logEvent(tag,message,throwable,"WARNING");
        }
    }

    public void w(String tag, String message){
        if(WARN >= mMinLogLevel){
            Log.w(tag, message);
            this.logEvent(tag,message,null,"WARNING");
        }
    }

    public void i(String tag, String message, Throwable throwable){
        if(INFO >= mMinLogLevel){
            Log.i(tag, message,throwable);
            this.logEvent(tag,message,throwable,"INFO");
        }
    }

    public void i(String tag, String message){
        if(INFO >= mMinLogLevel){
            Log.i(tag, message);
            this.logEvent(tag,message,null,"INFO");
        }
    }

    public void v(String tag, String message, Throwable throwable){
        if(VERBOSE >= mMinLogLevel){
            Log.v(tag, message,throwable);
            this.logEvent(tag,message,throwable,"VERBOSE");
        }
    }

    public void v(String tag, String message){
        if(VERBOSE >= mMinLogLevel){
            Log.v(tag, message);
            this.logEvent(tag,message,null,"VERBOSE");
        }
    }

    /**
     * Play events skip the level check and Logcat and are always handed to the database.
     */
    public void p(Long playlistItemID){
        this.logPlay(playlistItemID);
    }


}

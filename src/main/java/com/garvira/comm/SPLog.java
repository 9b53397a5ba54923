package com.garvira.comm;

import android.text.TextUtils;
import android.util.Log;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.LibSecurePortal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Every call writes its line to the native log first. The static level decides only whether the
 * line also goes to logcat. That level is shared by all instances. LEVEL_OFF (Log.ERROR + 2 = 8)
 * is above every check, so it silences logcat but not the native log.
 */
public class SPLog {
    protected static final boolean LOG_PROCESS_INFO_ENABLED = true;
    protected static final String TAG = "vpnclient";
    protected String _tag;
    protected String _prefix;

	// LogLevel definitions
	/** VERBOSE and above levels log */
	public static final int LEVEL_ALL = 0;
	/** VERBOSE level log */
	public static final int LEVEL_VERBOSE = Log.VERBOSE;
	/** DEBUG and above levels log */
	public static final int LEVEL_DEBUG = Log.DEBUG;
	/** INFO and above levels log */
	public static final int LEVEL_INFO = Log.INFO;
	/** WARN and above levels log */
	public static final int LEVEL_WARN = Log.WARN;
	/** ERROR and above levels log */
	public static final int LEVEL_ERROR = Log.ERROR;
	/** Other than ASSERT level log */
	public static final int LEVEL_OFF = LEVEL_ERROR + 2;
	//
	public static int level = LEVEL_ALL;

	/**
	 * An empty or null tag falls back to "vpnclient".
	 */
	public static SPLog getLog(String tag) {
        return new SPLog(tag);
    }
    public static SPLog getLogp(String prefix) {
        return (new SPLog(TAG)).prefix(prefix);
    }


    protected SPLog(String tag) {
        _tag = TextUtils.isEmpty(tag) ? TAG : tag;
        _prefix = "";
    }
    /**
     * Wraps the prefix in brackets, collapses a doubled pair and adds one trailing space, e.g.
     * "[SP]" -> "[[SP]]" -> "[SP] ", and "SP" -> "[SP] ". An empty or null prefix gives "".
     */
    public SPLog prefix(String prefix) {
        _prefix = prefix;
        if (!TextUtils.isEmpty(_prefix)) {
            _prefix = ("[" + _prefix.trim() + "]").replaceAll(Pattern.quote("[["), "[");
            _prefix = _prefix.replaceAll(Pattern.quote("]]"), "]").trim() + " ";
        } else {
            _prefix = "";
        }
        return this;
    }
    /**
     * Stores the value as given, without the brackets or trailing space that prefix() adds.
     */
    public void setPrefix(String prefix) {
        _prefix = prefix;
    }
    //---------------
	private static String format(String fmt, Object[] args) {
        // A null fmt gives "". With no args, fmt is returned unformatted, so a literal '%'
        // survives.
        if (fmt == null) {
            return "";
        } else if (args == null || args.length == 0) {
            return fmt;
        }

		Formatter fmter = null;
		String s = null;
		try {
			// Initial size guess of format length plus 10 chars per argument, e.g. 20 chars and 3
			// args -> 50. The builder still grows if needed.
			int capacity = fmt.length()
					+ (args == null ? 0 : args.length * 10);
			StringBuilder sb = new StringBuilder(capacity);
			// Locale.ENGLISH keeps numbers formatted the same whatever the device locale.
			fmter = new Formatter(sb, Locale.ENGLISH);
			s = fmter.format(fmt, args).toString();
		} catch (Throwable e) {
			// A bad pattern or argument type never reaches the caller. The raw pattern and the
			// array's default string are logged instead.
			Log.e(TAG, "format failed: " + e);
            s = "fmt=" + fmt + ", args=" + args;
		} finally {
			if (fmter != null) {
				fmter.close();
			}
		}
		return s;
	}
	public static String getProcessInfoStr() {
		String procInfo = "";
		if (LOG_PROCESS_INFO_ENABLED) {
			int pid = android.os.Process.myPid();
			int currentThreadID = android.os.Process.myTid();
			// e.g. "1234-1240": the process id, then the calling thread id.
			procInfo = "" + pid + "-" + currentThreadID;
		}
		return procInfo;
	}
	//---------------
	private static final SimpleDateFormat LOG_TIME_FMT = new SimpleDateFormat("[HH:mm:ss.SSS]", Locale.getDefault());
	/**
	 * The native line is "[HH:mm:ss.SSS][pid-tid][level][vpncli]<prefix><msg>: <stack trace>". The
	 * returned string has no timestamp and stops before ": ", because logcat adds its own time and
	 * gets the Throwable separately.
	 */
	private String writeLog(String logLevelStr, String fmt, Object[] args, Throwable tr) {
		StringBuilder sb = new StringBuilder();
		String procInfo = getProcessInfoStr();
		// procInfo, logLevelStr
		sb.append("[");
		sb.append(procInfo);
		sb.append("]");
		sb.append(logLevelStr);

		// cls && msg
        sb.append("[vpncli]");
        sb.append(_prefix);
		String msg = "";
        if (!TextUtils.isEmpty(fmt)) {
            if (args != null && args.length > 0) {
                msg = format(fmt, args);
                sb.append(msg);
            } else {
                msg = fmt;
                sb.append(msg);
            }
        }
        // Snapshot taken here so the returned text leaves out the stack trace and timestamp added
        // below.
        String logStr = sb.toString();

        // stackTracs
        String tracesStr = "";
		if (tr != null) {
            tracesStr = Log.getStackTraceString(tr);
			sb.append(": ");
			sb.append(tracesStr);
		}

        synchronized (LOG_TIME_FMT) {
            sb.insert(0, LOG_TIME_FMT.format(new Date()));
        }

		// write to native logs
		byte[] logBytes = sb.toString().getBytes();
        // Encoded with the platform default charset. The byte length, not the char count, is
        // passed.
        LibSecurePortal.nativeLogWrite(logBytes, logBytes.length);
        // return the line without timestamp and stack trace
		return logStr;
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param fmt
	 *            The message you would like logged.
	 */
	public void v(String fmt, Object ...args) {
		// Verbose and debug lines reach logcat at INFO priority. Only the static level filters
		// them.
		String s = writeLog("[trace]", fmt, args, null);
		if (level <= LEVEL_VERBOSE) {
			Log.i(_tag, s);
		}
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public void v(Throwable tr) {
        String s = writeLog("[trace]", null, null, tr);
		if (level <= LEVEL_VERBOSE) {
            Log.i(_tag, s, tr);
        }
	}

	/**
	 * Send a VERBOSE log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public void v(String msg, Throwable tr) {
        // msg is not formatted here, so a '%' in it stays literal.
        String s = writeLog("[trace]", msg, null, tr);
		if (level <= LEVEL_VERBOSE) {
            Log.i(_tag, s, tr);
        }
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param fmt
	 *            The message you would like logged. It is a format string
	 */
	public void d(String fmt, Object ...args) {
        String s = writeLog("[debug]", fmt, args, null);
		if (level <= LEVEL_DEBUG) {
			Log.i(_tag, s);
		}
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public void d(Throwable tr) {
        String s = writeLog("[debug]", null, null, tr);
		if (level <= LEVEL_DEBUG) {
            Log.i(_tag, s, tr);
        }
	}

	/**
	 * Send a DEBUG log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public void d(String msg, Throwable tr) {
        String s = writeLog("[debug]", msg, null, tr);
		if (level <= LEVEL_DEBUG) {
			Log.i(_tag, s, tr);
		}
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param fmt
	 *            The message you would like logged. It is a format string
	 */
	public void i(String fmt, Object ...args) {
        String s = writeLog("[info ]", fmt, args, null);
		if (level <= LEVEL_INFO) {
			Log.i(_tag, s);
		}
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public void i(Throwable tr) {
        String s = writeLog("[info ]", null, null, tr);
		if (level <= LEVEL_INFO) {
			Log.i(_tag, s, tr);
		}
	}

	/**
	 * Send a INFO log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public void i(String msg, Throwable tr) {
        String s = writeLog("[info ]", msg, null, tr);
		if (level <= LEVEL_INFO) {
			Log.i(_tag, s, tr);
		}
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param fmt
	 *            The message you would like logged. It is a format string
	 */
	public void w(String fmt, Object ...args) {
        String s = writeLog("[warn ]", fmt, args, null);
		if (level <= LEVEL_WARN) {
			Log.w(_tag, s);
		}
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public void w(Throwable tr) {
        String s = writeLog("[warn ]", null, null, tr);
		if (level <= LEVEL_WARN) {
            Log.w(_tag, s, tr);
        }
	}

	/**
	 * Send a WARNING log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public void w(String msg, Throwable tr) {
        String s = writeLog("[warn ]", msg, null, tr);
		if (level <= LEVEL_WARN) {
            Log.w(_tag, s, tr);
        }
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param fmt
	 *            The message you would like logged. It is a format string
	 */
    public void e(String fmt, Object... args) {
        String s = writeLog("[error]", fmt, args, null);
        if (level <= LEVEL_ERROR) {
			Log.e(_tag, s);
		}
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param tr
	 *            An exception to log
	 */
	public void e(Throwable tr) {
        String s = writeLog("[error]", null, null, tr);
		if (level <= LEVEL_ERROR) {
			Log.e(_tag, s, tr);
		}
	}

	/**
	 * Send a ERROR log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 * @param tr
	 *            An exception to log
	 */
	public void e(String msg, Throwable tr) {
        String s = writeLog("[error]", msg, null, tr);
		if (level <= LEVEL_ERROR) {
			Log.e(_tag, s, tr);
		}
	}

    /**
     * Send a log message at the given level; unknown levels log as INFO.
     *
     * @param fmt
     *            The message you would like logged. It is a format string
     */
    public void printLog(int level, String clzName, String fmt, Object... args) {
        // The parameter level shadows the static filter. It only picks the method, and that method
        // still applies the static level.
        fmt = formatTagMsg(clzName, fmt);
        switch (level) {
            case Log.ERROR:
                e(fmt, args);
                break;
            case Log.WARN:
                w(fmt, args);
                break;
            case Log.INFO:
                i(fmt, args);
                break;
            case Log.DEBUG:
                d(fmt, args);
                break;
            case Log.VERBOSE:
                v(fmt, args);
                break;
            default:
                i(fmt, args);
                break;
        }
    }

	/**
	 * Writes to the native log only, never to logcat. Returns the line without timestamp or stack
	 * trace.
	 */
	public String writeNativeLog(int level, String tag, String msg, Object[] args, Throwable tr) {
        return writeLog(getLogLevelStr(level), formatTagMsg(tag, msg), args, tr);
	}

	public static String formatTagMsg(String tag, String msg) {
        // e.g. ("Foo", "bar") -> "Foo.bar". An empty or null tag leaves msg unchanged.
        return TextUtils.isEmpty(tag) ? msg : tag + "." + msg;
	}

	/**
	 * Labels are padded to seven characters ("[info ]", "[warn ]") so columns line up. Any other
	 * value gives "[Unknown]".
	 */
	public static String getLogLevelStr(int level) {
		String s = "[Unknown]";
		switch (level) {
		case Log.ERROR:
			s = "[error]";
			break;
		case Log.WARN:
			s = "[warn ]";
			break;
		case Log.INFO:
			s = "[info ]";
			break;
		case Log.DEBUG:
			s = "[debug]";
			break;
		case Log.VERBOSE:
			s = "[trace]";
			break;
		}
		return s;
	}

    public static void setLevelByName(String ln) {
        // Locale.ENGLISH keeps lowercasing independent of the device locale.
        String ss = SPStringUtil.opt(ln).trim().toLowerCase(Locale.ENGLISH);
        Log.w(TAG, "setLevelByName: levelName=" + ln + ", ln=" + ss);
        // "all" maps to VERBOSE rather than LEVEL_ALL, and both pass every check. Unrecognized
        // names leave the level unchanged.
        if ("all".equals(ss) || "trace".equals(ss) || "verbose".equals(ss)) {
            level = SPLog.LEVEL_VERBOSE;
        } else if ("debug".equals(ss)) {
            level = SPLog.LEVEL_DEBUG;
        } else if ("info".equals(ss)) {
            level = SPLog.LEVEL_INFO;
        } else if ("warn".equals(ss)) {
            level = SPLog.LEVEL_WARN;
        } else if ("error".equals(ss)) {
            level = SPLog.LEVEL_ERROR;
        }
        Log.w(TAG, "setLevelByName: level=" + level);
    }
}

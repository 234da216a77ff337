/*
 * Writes timestamped log lines to one file, with separate thresholds for application messages and
 * Apache FOP messages. init must run before any log call: it builds the file path from Config,
 * opens the file for appending and turns the two configured level strings into LogLevel values.
 * Each public method compares its threshold with the message level; if allowed, writeLog appends
 * one flushed line. terminate closes the file.
 */
package com.dallavio.ws_imppdf;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * @class classe de gestion du Log
 */
public class Logger {

    /**
     * Declaration order is the severity order used by compareTo: a message passes when the
     * threshold comes at or before it. off, being last, lets nothing through, since fatal messages
     * are compared against fatal.
     */
    public enum LogLevel{
        trace   ,
        debug   ,
        info    ,
        warning ,
        error   ,
        fatal   ,
        off
    }

    private Config           config           ;
    private FileWriter       logWriter        ;
    private DateFormat       logDateFormat    ;    
    /**
     * Both thresholds are null until init runs, so every log call needs init first.
     */
    LogLevel logLevel   ;
    LogLevel fopLogLevel;

    /*
    * @fn Constructeur de la classe;
    *
    */
    public Logger(Config config){
        this.config   = config;
    }

    /**
     * @fn Initialisation du Logger
     */
    public void init() throws IOException
    {
        StringBuilder logFileNameBuilder    = new StringBuilder(config.getLogDir());
        String        logFileName           = "";
        
        // Adds a separator only when missing; an empty log directory would make charAt fail, and
        // verifConfig rejects an empty REP_LOG. E.g. /var/log with split bank B1 gives
        // /var/log/B1/ws_imppdf.log.
        if (logFileNameBuilder.charAt(logFileNameBuilder.length()-1) != File.separatorChar)
        {
            logFileNameBuilder.append(File.separator);
        }
        if (config.getLogSplit())
        {
            logFileNameBuilder.append(config.getCodeBanque()).append(File.separator);
        }
        if (config.getLogFormat().isEmpty())
        {
            logFileNameBuilder.append(AppConst.APPLICATION_NAME).append(".log");
            logFileName = logFileNameBuilder.toString();
        } else {
            logFileNameBuilder.append(config.getLogFormat());
            
            logFileName = logFileNameBuilder.toString();            
            // Placeholders are replaced across the whole path; e.g. format <module>_<BANQUE>.log
            // with bank B1 gives ws_imppdf_B1.log.
            logFileName = logFileName.replaceAll("<BANQUE>", config.getCodeBanque   () );
            logFileName = logFileName.replaceAll("<banque>", config.getCodeBanque   ().toLowerCase());
            logFileName = logFileName.replaceAll("<MODULE>", AppConst.APPLICATION_NAME );
            logFileName = logFileName.replaceAll("<module>", AppConst.APPLICATION_NAME.toLowerCase());
            logFileName = logFileName.replaceAll("<HOST>"  , config.getHostName     () );
            logFileName = logFileName.replaceAll("<host>"  , config.getHostName     ().toLowerCase());
        }
        // Append mode keeps earlier lines across restarts; the bank sub-directory is not created
        // here, so FileWriter throws if it does not exist.
        logWriter       = new FileWriter(logFileName, true);
        logDateFormat   = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
        // Timestamps are written in GMT, not local time.
        logDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

        // Initialisation du niveau de LOG
        initiateLogLevel(true );
        initiateLogLevel(false);
    }

    /**
     * @brief Conversion du niveau de log configuré ("debug" active aussi la trace)
     * @param isFop vrai pour le niveau de log Apache FOP
     */
    private void initiateLogLevel(boolean isFop)
    {
        // The configured "debug" maps to trace, so both trace and debug messages get written. The
        // strings "trace" and "fatal" and unknown values fall back to info. E.g. "warning" lets
        // warning, error and fatal through.
        String level = (isFop)?config.getFopLogLevel():config.getLogLevel();
        LogLevel tmp  ;
        if      (level.equalsIgnoreCase("off"    )) { tmp = LogLevel.off    ; }
        else if (level.equalsIgnoreCase("debug"  )) { tmp = LogLevel.trace  ; }
        else if (level.equalsIgnoreCase("info"   )) { tmp = LogLevel.info   ; }
        else if (level.equalsIgnoreCase("warning")) { tmp = LogLevel.warning; }
        else if (level.equalsIgnoreCase("error"  )) { tmp = LogLevel.error  ; }
        else                                        { tmp = LogLevel.info   ; }
        if (isFop)
        { fopLogLevel = tmp; }
        else
        { logLevel    = tmp; }
    }

    /**
     * Close errors are ignored; after closing, writeLog failures are swallowed, so later log calls
     * write nothing.
     */
    public void terminate() 
    {
        try{
            logWriter.close();
        } catch(IOException ioe) { }
    }    

    /**
     * E.g. process 12345 and thread 1 give "2025-01-02 03:04:05,678 [INFO ] (00003039-00000001)
     * message".
     */
    private void writeLog(LogLevel level, String msg)
    {
        StringBuilder lineBuilder = new StringBuilder();
        // Date Heure
        lineBuilder.append(logDateFormat.format(new Date())).append(" ");
        // Format du niveau de LOG
        switch(level){
            case trace      : { lineBuilder.append("[TRACE]"); break; }
            case debug      : { lineBuilder.append("[DEBUG]"); break; }
            case info       : { lineBuilder.append("[INFO ]"); break; }
            case warning    : { lineBuilder.append("[WARN ]"); break; }
            case error      : { lineBuilder.append("[ERROR]"); break; }
            case fatal      : { lineBuilder.append("[FATAL]"); break; }
            default         : { lineBuilder.append("[TRACE]"); break; }
        }

        // Identifiant du Thread
        lineBuilder.append(" (");
        RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
        String jvmName = bean.getName();
        // The part of the runtime name before '@' is parsed as a long and printed as 8 uppercase
        // hex digits, e.g. 12345 gives 00003039.
        lineBuilder.append(String.format("%08X",Long.valueOf(jvmName.split("@")[0])));
        lineBuilder.append("-");
        lineBuilder.append(String.format("%08X",Thread.currentThread().getId())).append(")");
        
        // Information 
        lineBuilder.append(" ").append(msg);

        // Each line is flushed at once; write errors are swallowed so logging never interrupts the
        // caller.
        try{
            logWriter.write(lineBuilder.toString() + "\n");
            logWriter.flush();
        } catch (Exception e) { }
    }

    public void trace(String msg)
    {
        if (logLevel.compareTo(LogLevel.trace) <= 0)
        writeLog(LogLevel.trace, msg);
    }

    public void debug(String msg)
    {
        // Uses the trace threshold, so debug lines appear only when the level was configured as
        // "debug".
        if (logLevel.compareTo(LogLevel.trace) <= 0)
        writeLog(LogLevel.debug, msg);
    }

    public void info(String msg)
    {
        if (logLevel.compareTo(LogLevel.info) <= 0)
        writeLog(LogLevel.info , msg);
    }

    public void warning(String msg)
    {
        if (logLevel.compareTo(LogLevel.warning) <= 0)
        writeLog(LogLevel.warning , msg);
    }
    
    public void error(String msg)
    {
        if (logLevel.compareTo(LogLevel.error) <= 0)
        writeLog(LogLevel.error , msg);
    }

    public void fatal(String msg)
    {
        if (logLevel.compareTo(LogLevel.fatal) <= 0)
        writeLog(LogLevel.fatal , msg);
    }

    /**
     * The FOP variants follow the same rules against fopLogLevel and write to the same file with
     * no FOP marker.
     */
    public void traceFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.trace) <= 0)
        writeLog(LogLevel.trace, msg);
    }

    public void debugFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.trace) <= 0)
        writeLog(LogLevel.debug, msg);
    }

    public void infoFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.info) <= 0)
        writeLog(LogLevel.info , msg);
    }

    public void warningFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.warning) <= 0)
        writeLog(LogLevel.warning , msg);
    }
    
    public void errorFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.error) <= 0)
        writeLog(LogLevel.error , msg);
    }

    public void fatalFop(String msg)
    {
        if (fopLogLevel.compareTo(LogLevel.fatal) <= 0)
        writeLog(LogLevel.fatal , msg);
    }
}

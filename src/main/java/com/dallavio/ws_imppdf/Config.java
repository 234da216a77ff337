/*
 * Loads the application settings from an INI file and checks them before use. readConfig must come
 * first: it fills the fields from the COMMUN and WS_IMPPDF sections, and any key that fails to
 * read falls back to a default. verifConfig then fills in the host name when needed and reports
 * the first missing directory. verifLogLevel replaces invalid log levels with defaults and returns
 * a message; both checks return an empty string when nothing is wrong. Logger reads these values
 * through the getters, so the corrections made by the two checks reach it only if they run before
 * Logger.init.
 */
package com.dallavio.ws_imppdf;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Wini;

public class Config {

    private String  tmpDir      = "";
    private String  logDir      = "";
    /**
     * Defaults to true and, unlike the other fields, is not reset when LOG_SPLIT cannot be read,
     * so an absent or unreadable key keeps one log sub-directory per bank.
     */
    private boolean logSplit    = true;
    private String  logFormat   = "";
    private String  logLevel    = "info";
    /**
     * Default bank code when the no-argument constructor is used; Logger uses it as a log
     * sub-directory and for the <BANQUE> and <banque> placeholders.
     */
    private String  codeBanque  = "_std";
    private String  hostname    = "";
    /**
     * Comes from the DEBUG_MODE key of the INI file; the path of the INI file itself is chosen by
     * AppConst.DEBUG_MODE instead.
     */
    private boolean debugMode   = false;
    /**
     * Base directory for FOP's relative resources; when empty, PdfGenerator resolves them against
     * the working directory.
     */
    private String  repRessource= "";
    private String  fopLogLevel = "error";
    
    public Config(String codeBanque)
    {
        this.codeBanque = codeBanque;
    }
    
    public Config() {
    }

    /**
     *
     * @return répertoire des fichiers temporaire
     */
    public String getTmpDir() {
        return tmpDir;
    }

    /**
     *
     * @return répertoire des fichiers Log
     */
    public String getLogDir() {
        return logDir;
    }

    /**
     *
     * @return vrai si les logs doivent être classé dans un répertoire par banque
     */
    public boolean getLogSplit() {
        return logSplit;
    }

    /**
     *
     * @return définition du nom du fihcier de Log
     */
    public String getLogFormat() {
        return logFormat;
    }

    /**
     *
     * @return Niveau définit du LOG
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     *
     * @return Code banque en cours
     */
    public String getCodeBanque() {
        return codeBanque;
    }

    /**
     *
     * @return Nom du serveur contanant l'application WebServiceS
     */
    public String getHostName()
    {
        return hostname;
    }

    /**
     *
     * @return vrai si le mode debug est activé dans la configuration
     */
    public boolean getDebugMode() {
        return debugMode;
    }

    /**
     *
     * @return String contenant le répertoire des ressources de l'application
     */
    public String getRepRessource() {
        return repRessource;
    }

    /**
     *
     * @return Niveau de Log Apache FOP
     */
    public String getFopLogLevel() {
        return fopLogLevel;
    }

    /**
     * @brief Procédure de lecture du fichier de congifuration de l'application
     *
     * @throws InvalidFileFormatException
     * @throws IOException
     */
    public void readConfig(String webInfPath) throws InvalidFileFormatException, IOException {

        StringBuilder fileNameBuilder = new StringBuilder("");
        
        if (AppConst.DEBUG_MODE){
            // With AppConst.DEBUG_MODE the file is looked up relative to the process working
            // directory instead of the web application.
            fileNameBuilder.append("config").append(File.separator).append("config.ini");
        }
        else{
            // Climbs six levels above webInfPath, then goes into config; e.g.
            // /a/b/c/d/e/f/g/WEB-INF resolves to /a/b/config/config.ini.
            fileNameBuilder    .append(    webInfPath)
                                .append(    File.separator)
                                .append(    "..").append(File.separator)
                                .append(                    "..").append(File.separator)
                                .append(                        "..").append(File.separator)
                                .append(                            "..").append(File.separator)
                                .append(                                "..").append(File.separator)
                                .append(                                    "..").append(File.separator)
                                .append(                                        "config").append(File.separator)
                                .append(                                            "config.ini");
        }

        File iniBrutFile = new File(fileNameBuilder.toString());

        // The file is read and parsed here, so a missing file (IOException) or bad syntax
        // (InvalidFileFormatException) propagates before any field changes.
        Wini iniFile = new Wini(iniBrutFile);

        // Session "COMMUN"
        String session  = "COMMUN";
        // Each key is read in its own try, so one absent or unreadable entry resets only its own
        // field to the default.
        try {
            tmpDir       = iniFile.get(session, "REP_TMP", String.class);
        } catch (Exception ex) {
            tmpDir = "";
        }
        try {
            logDir       = iniFile.get(session, "REP_LOG", String.class);
        } catch (Exception ex) {
            logDir = "";
        }
        try {
            // Any case of "yes" enables the split, e.g. "YES" gives true and "no" or "1" gives
            // false; a null value throws on toLowerCase and lands in the catch.
            logSplit     = iniFile.get(session, "LOG_SPLIT", String.class).toLowerCase().equals("yes");
        } catch (Exception ex) {
        }
        try {
            logFormat    = iniFile.get(session, "LOG_FORMAT", String.class);
        } catch (Exception ex) {
            logFormat = "";
        }
        try {
            hostname     = iniFile.get(session, "HOSTNAME", String.class);
        } catch (Exception ex) {
            hostname = "";
        }

        // Session "WS_IMPPDF"        
        session = "WS_IMPPDF";
        try {
            logLevel = iniFile.get(session, "LOG_ACTIF", String.class);
        } catch (Exception ex) {
            logLevel = "info";
        }
        try {
            // Any case of "true" enables it; any other text gives false.
            debugMode   = iniFile.get(session, "DEBUG_MODE", String.class).equalsIgnoreCase("true" );
        } catch (Exception ex) {
            debugMode = false;
        }
        try {
            repRessource= iniFile.get(session, "REP_RESSOURCE", String.class);
        } catch (Exception ex) {
            repRessource= "";
        }
        try {
            fopLogLevel = iniFile.get(session, "LOG_ACTIF_FOP", String.class);
        } catch (Exception ex) {
            fopLogLevel = "error";
        }
        

        // Nettoyage des chaines null
        if (tmpDir       == null) {tmpDir       = "";}
        if (logDir       == null) {logDir       = "";}
        // A null LOG_FORMAT becomes ws_imppdf.log and a failed read leaves it empty. Logger builds
        // ws_imppdf.log for the empty case too, so both give the same file name.
        if (logFormat    == null) {logFormat    = "ws_imppdf.log";}
        if (hostname     == null) {hostname     = "";}
        if (repRessource == null) {repRessource = "";}
        if (fopLogLevel  == null) {fopLogLevel  = "error";}
        if (logLevel     == null) {logLevel     = "info";}
    }


    /**
     * @breif procédure de vérification de la configuration
     *
     * @return message d'erreur, ou chaîne vide si la configuration est correcte
     */
    public String verifConfig() {

        // Si le nomde l'hôte n'est pas renseigné on récupère celui de la mahcine 
        if ((hostname.isEmpty())
           ||(hostname.equals("$COMPUTERNAME"))
           ||(hostname.equalsIgnoreCase("$HOSTNAME"))
        ){
            // The name is looked up when it is empty, exactly "$COMPUTERNAME", or "$HOSTNAME" in
            // any case; if the lookup throws, the value stays as it was.
            try{
                hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (Exception exi)
            { }
        }
        
        // le nom de l'hôte n'est pas vérifié
        StringBuilder erreurBuilder = new StringBuilder("Configuration incorrecte : ");
        // Only the first missing directory is reported, REP_TMP before REP_LOG; e.g. both empty
        // gives "Configuration incorrecte : REP_TMP n'est pas renseigné". The host name never
        // produces an error.
        if (tmpDir.isEmpty()) {
            erreurBuilder.append("REP_TMP n'est pas renseign\u00e9");
        } else if (logDir.isEmpty()) {
            erreurBuilder.append("REP_LOG n'est pas renseign\u00e9");
        } else {
            return "";
        }
        return erreurBuilder.toString();
    }

    /**
     * @brief procédure de vérification et paramétrage des niveaux de LOG
     */
    public String verifLogLevel() {
        // Both levels are checked before the result is built, so each invalid one is reset. If
        // both are invalid, the two messages are joined with " --- ".
        String msglog = verifLogLevel(logLevel   , false);
        String msgLogFop = verifLogLevel(fopLogLevel, true);
        if (msgLogFop.isEmpty()
            &&
            msglog.isEmpty()
        )
        {
            return "";
        }
        else {
            StringBuilder builder = new StringBuilder(msglog);
            if (!msgLogFop.isEmpty())
            {
                if (!msglog.isEmpty())
                {
                    builder.append(" --- ").append(msgLogFop);
                }
                else
                {
                    builder.append(msgLogFop);
                }
            }
            return builder.toString();              
        }
    }
    
    /**
     * Accepts off, debug, info, warning and error in any case; trace and fatal are rejected here
     * although LogLevel has them. On rejection it resets the field to info, or to error for FOP,
     * and returns the message. Logger alone would map an unknown FOP level to info, not error.
     * level must not be null, which readConfig ensures.
     */
    private String verifLogLevel(String level, boolean isFop){
        //   Contrôle du niveau de log
        StringBuilder errorBuilder = new StringBuilder();
        if ( !((level.equalsIgnoreCase("off"    ))
                ||(level.equalsIgnoreCase("debug"  ))
                ||(level.equalsIgnoreCase("info"   ))
                ||(level.equalsIgnoreCase("warning"))
                ||(level.equalsIgnoreCase("error"  ))
            )
           )
        {
            errorBuilder.append((isFop)?"LOG_ACTIF_FOP":"LOG_ACTIF")
                        .append(" : La valeur est incorrecte, le niveau de log est forc\u00e9 \u00e0 ")
                        .append((isFop)?"\"error\"":"\"info\"")
                        .append(" Les valeurs possible sont : - off debug info warning error -");
            if (isFop)
            {
                fopLogLevel = "error";
            }
            else
            {
                logLevel = "info";
            }
            return errorBuilder.toString();
        }
        return "";
    }

}

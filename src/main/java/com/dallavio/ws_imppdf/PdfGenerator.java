/*
 * Turns an XML file into a PDF: an XSLT stylesheet transforms the XML, and its XSL-FO output is
 * streamed by SAX into Apache FOP. initConvertion checks the three paths from ConversionParameter
 * and that the input and stylesheet exist; generate calls it first when it has not yet succeeded.
 * FOP events go to the logger's FOP methods through SysOutEventListener, while XSLT messages go to
 * its application methods through ErrorListnerImp. Failures are logged and rethrown to the caller.
 */
package com.dallavio.ws_imppdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.events.Event;
import org.apache.fop.events.EventFormatter;
import org.apache.fop.events.EventListener;
import org.apache.fop.events.model.EventSeverity;

public class PdfGenerator {
    private Logger              logger      ;
    private Config              config      ;
    private ConversionParameter parameter   ;
    
    /**
     * FOP INFO events are logged at debug, so they appear only when LOG_ACTIF_FOP is "debug".
     */
    public class SysOutEventListener implements EventListener {
        
        private Logger logger;
        public SysOutEventListener(Logger logger) {
            this.logger = logger;
        }
        public void processEvent(Event event) {
            String msg = EventFormatter.format(event);
            EventSeverity severity = event.getSeverity();
            
            if (severity == EventSeverity.INFO) {
                logger.debugFop(msg);
            } else if (severity == EventSeverity.WARN) {
                logger.warningFop(msg);
            } else if (severity == EventSeverity.ERROR) {
                logger.errorFop(msg);
            } else if (severity == EventSeverity.FATAL) {
                logger.fatalFop(msg);
            } else {
                // Reached only for a severity outside the four handled; with assertions disabled
                // the event is silently dropped.
                assert false;
            }
        }
    }

    /**
     * Logs each transformer message with its location and does not rethrow, leaving the
     * transformer to decide whether to go on.
     */
    public class ErrorListnerImp implements ErrorListener{
        @Override
        public void error(TransformerException exception) throws TransformerException
        {
            logger.error(exception.getMessageAndLocation());
        }
        
        @Override
        public void fatalError(TransformerException exception) throws TransformerException
        {
            logger.fatal(exception.getMessageAndLocation());
        }

        @Override
        public void warning(TransformerException exception) throws TransformerException 
        {
            logger.warning(exception.getMessageAndLocation());
        }
    }

    
    /**
     * Set to true only once every check in initConvertion has passed.
     */
    private boolean isInit = false;
    private String repertoireTmp;
    private String repertoireDef;
    
    public PdfGenerator(Logger logger, Config config, ConversionParameter parameter)
    {
        this.logger     = logger    ;
        this.config     = config    ;
        this.parameter  = parameter ;
    }

    private PdfGenerator() {
    }

    /**
     * @brief Vérification des paramètres et de l'existence des fichiers d'entrée
     */
    public void initConvertion() throws Exception {
        logger.debug("Initialisation de la conversion");
        
        // Checks run in order and stop at the first failure, which is logged and thrown with the
        // same message. The output file's existence is not checked because generate creates it.
        if (parameter.getFichierIn() == null)
        {
            logger.error("Le fichier Xml d'entr\u00e9e n'est pas renseign\u00e9");
            throw new Exception("Le fichier Xml d'entr\u00e9e n'est pas renseign\u00e9");
        }

        if (parameter.getFichierOut() == null)
        {
            logger.error("Le nom du fichier de sortie n'est pas renseign\u00e9e");
            throw new Exception("Le nom du fichier de sortie n'est pas renseign\u00e9e");
        }

        if (parameter.getFichierXslt() == null)
        {
            logger.error("Le nom de la feuille de transformation xslt n'est pas renseign\u00e9");
            throw new Exception("Le nom de la feuille de transformation xslt n'est pas renseign\u00e9");
        }

        if ( !Files.exists(Paths.get(parameter.getFichierIn())))
        {
            logger.error("Le fichier fourni en entr\u00e9 n'\u00e9xiste pas : " + parameter.getFichierIn());
            throw new Exception("Le fichier fourni en entr\u00e9 n'\u00e9xiste pas : " + parameter.getFichierIn());
        }        

        if ( !Files.exists(Paths.get(parameter.getFichierXslt())))
        {
            logger.error("La feuille de transformation fourni en entr\u00e9 n'\u00e9xiste pas : " + parameter.getFichierXslt());
            throw new Exception("La feuille de transformation fourni en entr\u00e9 n'\u00e9xiste pas : " + parameter.getFichierXslt());
        }
        logger.debug("Initialisation de la conversion : OK");
        
        this.isInit = true;
    }

    /**
     * @brief Transformation XSLT du fichier d'entrée et génération du PDF par Apache FOP
     */
    public void generate() throws Exception{
        if (!isInit)
        {
            initConvertion();
        }
        
        logger.info("Lancement de la conversion fop");

        File xslt = new File(parameter.getFichierXslt());
        StreamSource inStream = new StreamSource(new File(parameter.getFichierIn()));
        
        // Définition du répertoire des ressources de l'action
        String viUrlBase = ".";
        
        // Relative URIs in the FO, such as images or fonts, resolve against this directory: the
        // working directory when REP_RESSOURCE is empty.
        if (!config.getRepRessource().isEmpty())
        {
            logger.info("Modification du r\u00e9pertoire de travail de l'application : " + config.getRepRessource());
            viUrlBase = config.getRepRessource();
        }
        
        FopFactory fopFactory   = FopFactory.newInstance((new File(viUrlBase)).toURI());
        FOUserAgent foUserAgent = fopFactory.newFOUserAgent();

        foUserAgent.getEventBroadcaster().addEventListener(new SysOutEventListener(logger));

        // Opened before the try, so failing to create the output propagates without the error log.
        // It creates or truncates the file, so a failed run leaves an empty or partial PDF.
        // Closing outStreamBuff closes it too.
        OutputStream outStream = new FileOutputStream(parameter.getFichierOut());
        
        try (InputStream inFile = new FileInputStream(parameter.getFichierIn());
             OutputStream outStreamBuff = new BufferedOutputStream(outStream)){
            // le fichier d'entrée est lu par flux : XSLTC prend un ':' du chemin pour une lettre de lecteur
            inStream.setInputStream(inFile);
            // FOP writes the PDF into the buffer as SAX events arrive; the document is complete
            // when transform returns, and closing the buffer flushes the last bytes.
            Fop fop = fopFactory.newFop("application/pdf", foUserAgent, outStreamBuff);
            TransformerFactory factory  = TransformerFactory.newInstance();
            // traitement sécurisé : la feuille peut venir du client, ses fonctions d'extension ne sont pas exécutées ;
            // les DTD et les feuilles incluses restent lues comme avant
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "all");
            factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "all");
            // The stylesheet is compiled on each call. The listener is set after compilation, so
            // compile errors reach the catch below as exceptions, not through ErrorListnerImp.
            Transformer transformer     = factory.newTransformer(new StreamSource(xslt));
            ErrorListnerImp errorListner= new ErrorListnerImp();
            transformer.setErrorListener(errorListner);
            Result res                  = new SAXResult(fop.getDefaultHandler());
            transformer.transform(inStream,res);
        }catch(Exception ex){
            // The same exception is rethrown after logging, so the caller still sees the original
            // type and message.
            logger.error("Erreur de g\u00e9n\u00e9ration du fichier PDF");
            logger.error(ex.getMessage());
            throw ex;
        }
    }
}

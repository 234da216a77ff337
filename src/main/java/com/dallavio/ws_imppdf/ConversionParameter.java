/*
 * Holds the input XML path, output PDF path, stylesheet path and bank code for one conversion,
 * which PdfGenerator reads through the getters. The paths come either from a JSON object with keys
 * in, out and xslt through readConversionParameter, or directly through setElements.
 */
package com.dallavio.ws_imppdf;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class ConversionParameter {

    private Logger logger;

    private String  jsonParameters  ;
    private String  fichierIn       ;
    private String  fichierOut      ;
    private String  fichierXslt     ;
    private String  codeBanque      ;

    /**
     * @return the fichierIn
     */
    public String getFichierIn() {
        return fichierIn;
    }

    /**
     * @return the fichierOut
     */
    public String getFichierOut() {
        return fichierOut;
    }

    /**
     * @return the fichierXslt
     */
    public String getFichierXslt() {
        return fichierXslt;
    }

    /**
     * @return the codeBanque
     */
    public String getCodeBanque() {
        return codeBanque;
    }

    public ConversionParameter(Logger logger, String codeBanque, String jsonParameters)
    {
        this.logger         = logger        ;
        this.codeBanque     = codeBanque    ;
        this.jsonParameters = jsonParameters;
    }

    /**
     * @brief Lecture des paramètres de conversion (in, out, xslt) depuis le JSON
     *
     */
    public void readConversionParameter() throws Exception {
        try{
            ObjectMapper mapper = new ObjectMapper();
            // Any JSON object is read into the map, and a missing key leaves its path null, which
            // PdfGenerator.initConvertion rejects. A non-string value such as a number fails the
            // cast to String on assignment; like malformed JSON, it is logged with the raw text
            // and rethrown.
            Map<String, String> map = mapper.readValue(jsonParameters, Map.class);

            fichierIn   = map.get("in"  );
            fichierOut  = map.get("out" );
            fichierXslt = map.get("xslt");
            logger.debug("in = "    + fichierIn     );
            logger.debug("out = "   + fichierOut    );
            logger.debug("xslt = "  + fichierXslt   );
        }catch(Exception ex){
            logger.error("Erreur de lecture des param\u00e8tres de la conversions");
            logger.error(jsonParameters);
            logger.error(ex.getMessage());
            // Paths assigned before the failure keep their new values.
            throw ex;
        }
    }

    public void setElements(String fichierIn, String fichierOut, String fichierXslt)
    {
        this.fichierIn      = fichierIn  ;
        this.fichierOut     = fichierOut ;
        this.fichierXslt    = fichierXslt;
    }

}

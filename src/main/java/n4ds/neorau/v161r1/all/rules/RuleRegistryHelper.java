/*
 * Maps the readable labels of declaration types to enum constants of the validator engine's
 * declaration-type interface. Each constant carries a fixed numeric id. The map is filled once
 * when the class loads and is read-only afterwards.
 */
package n4ds.neorau.v161r1.all.rules;

import fr.brisalor.saturne.validator.engine.IDeclarationType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RuleRegistryHelper {

    /**
     * Ids run 1 to 6 in declaration order, which differs from ordinal(), which runs 0 to 5.
     */
    public enum NormDeclarationType implements IDeclarationType {
            Message_mensuel_des_revenus_autres(1),
            Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO(2),
            Signalement_amorçage_des_données_variables(3),
            Message_mensuel_des_revenus_autres___sans_individu(4),
            Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu(5),
            Message_technique_Association_Française_de_la_Gestion_d_Actifs(6);
        
        /**
         * Set only by the constructor, so each constant keeps its id.
         */
        private int id ;
        private NormDeclarationType(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }
    }
    
    /**
     * Lookups use exact, case-sensitive labels; an unknown label makes get() return null.
     */
    public static final Map<String, NormDeclarationType> DECLARATION_TYPES;
    
    // Correspondance entre les libellés des types de déclaration et les types de la norme
    static {
        // Each label mirrors its constant name, with " - " where the name has three underscores.
        // "Message mensuel des revenus autres - sans individu" maps to id 4.
        Map<String, NormDeclarationType> aMap = new HashMap<String, NormDeclarationType>();

        aMap.put("Message mensuel des revenus autres", NormDeclarationType.Message_mensuel_des_revenus_autres);
        aMap.put("Message transitoire Fonctions Publiques - particuliers employeurs - CESU - Pajemploi - GUSO", NormDeclarationType.Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO);
        aMap.put("Signalement amorçage des données variables",NormDeclarationType.Signalement_amorçage_des_données_variables);
        aMap.put("Message mensuel des revenus autres - sans individu", NormDeclarationType.Message_mensuel_des_revenus_autres___sans_individu);
        aMap.put("Message transitoire Fonctions Publiques - particuliers employeurs - CESU - Pajemploi - GUSO - sans individu", NormDeclarationType.Message_transitoire_Fonctions_Publiques___particuliers_employeurs___CESU___Pajemploi___GUSO___sans_individu);
        aMap.put("Message technique Association Française de la Gestion d Actifs", NormDeclarationType.Message_technique_Association_Française_de_la_Gestion_d_Actifs);

        // Wrapping makes put() or remove() on DECLARATION_TYPES throw
        // UnsupportedOperationException.
        DECLARATION_TYPES = Collections.unmodifiableMap(aMap);
    }

}

/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.engine;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.BlockDescription;
import fr.brisalor.saturne.api.model.access.DeclarationDescription;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.api.model.access.MessageElementDescription;
import fr.brisalor.saturne.validator.ControlMessages;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The syntactic rules of a standard: a format rule for each typed field (a date must be a real DDMMYYYY date, a number a number). */
public class SyntacticRuleRegistry implements IRuleRegistry {

    public static final String DATE_CODE = "ERR-DATE";
    public static final String NUMBER_CODE = "ERR-NUMERIQUE";

    private final Map<BlockDescription, Set<FormatRule>> rules = new HashMap<>();

    public SyntacticRuleRegistry(Standard standard, ControlMessages messages) {
        Deque<Standard.Block> blocks = new ArrayDeque<>(standard.getRoots());
        while (!blocks.isEmpty()) {
            Standard.Block block = blocks.pop();
            blocks.addAll(block.getChildren());
            Set<FormatRule> blockRules = new LinkedHashSet<>();
            for (Standard.Field field : block.getFields()) {
                if (field.getType() == 'D' || field.getType() == 'N') {
                    String code = field.getType() == 'D' ? DATE_CODE : NUMBER_CODE;
                    blockRules.add(new FormatRule(field, code, messages.getMessage(code, field.getId(), field.getLabel())));
                }
            }
            rules.put(block, blockRules);
        }
    }

    @Override
    public Set<? extends IRule> getRulesForContext(BlockDescription block, DeclarationDescription declaration) {
        return rules.getOrDefault(block, Collections.emptySet());
    }

    /** Fails when the field is present and its text doesn't read as its type. */
    private static final class FormatRule implements IRule {
        private final Standard.Field field;
        private final String code;
        private final String message;

        FormatRule(Standard.Field field, String code, String message) {
            this.field = field;
            this.code = field.getId() + "/" + code;
            this.message = message;
        }

        @Override
        public IRuleResult run(IMessageBlock context) {
            IMessageField<?> value = context.getField(field.getIndex());
            return value == null || value.getValue() != null ? SUCCESS : new RuleFailure<>(this, value, context, message);
        }

        @Override
        public String getCode() {
            return code;
        }

        @Override
        public RuleCriticity getCriticity() {
            return RuleCriticity.BLOCKING;
        }

        @Override
        public BlockDescription getContext() {
            return field.getBlock();
        }

        @Override
        public FieldDescription getSubject() {
            return field;
        }

        @Override
        public List<FieldDescription> getUsedData() {
            return Collections.singletonList(field);
        }

        @Override
        public MessageElementDescription getDeepestAncestor() {
            return field.getBlock();
        }
    }
}

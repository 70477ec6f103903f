/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.report.impl;

import fr.brisalor.saturne.RuleCriticity;
import fr.brisalor.saturne.Standard;
import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.options.OptionMap;
import fr.brisalor.saturne.report.model.Anomaly;
import fr.brisalor.saturne.report.model.Context;
import fr.brisalor.saturne.report.model.ContextField;
import fr.brisalor.saturne.report.model.IReportContextDescriptor;
import fr.brisalor.saturne.report.model.Report;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.SequentialLocalizer;
import fr.brisalor.saturne.validator.engine.IRuleResult;
import fr.brisalor.saturne.validator.engine.RuleFailure;
import fr.brisalor.saturne.validator.message.api.IMessageBlock;
import fr.brisalor.saturne.validator.message.api.IMessageField;
import fr.brisalor.saturne.validator.report.IReportLogger;
import fr.brisalor.saturne.validator.report.TooManyAnomaliesException;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts each anomaly on the context of the block it concerns: the nearest enclosing block occurrence that opens a
 * report context (envoi, declaration, salarie), else the root context. Past MAX_ANOMALIES anomalies it adds a LIM000
 * anomaly to the root and stops the validation.
 */
public class GenericReportLogger implements IReportLogger {

    public static final int MAX_ANOMALIES = 1000;
    public static final String LIMIT_CODE = "LIM000";

    private final boolean calculateContextsDuringParsing;
    private final Report report;
    private final Map<IMessageBlock, Context> blockContexts = new IdentityHashMap<>();
    private final Map<String, String> customAttributes = new HashMap<>();
    private int anomalyCount;

    public GenericReportLogger(Standard standard, boolean calculateContextsDuringParsing, OptionMap options) {
        this.calculateContextsDuringParsing = calculateContextsDuringParsing;
        Standard.Block rootBlock = standard.getRoots().stream().filter(b -> b.getReportContextName() != null)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("The standard has no root report context"));
        this.report = new Report(new Context(rootBlock.getReportContextName(), rootBlock, 1));
    }

    @Override
    public void registerContexts(IMessageBlock messageRoot) {
        if (calculateContextsDuringParsing) {
            registerBlockContexts(messageRoot);
        }
    }

    private void registerBlockContexts(IMessageBlock block) {
        Standard.Block description = (Standard.Block) block.getStandardBlockDescription();
        if (description != null && description.getReportContextName() != null) {
            if (description.getParent() == null) {
                blockContexts.put(block, report.getRootContext());
            } else {
                List<Context> siblings = contextOf(block.getParent()).getContextChildren();
                int rank = 1 + (int) siblings.stream().filter(c -> c.getName().equals(description.getReportContextName())).count();
                Context context = new Context(description.getReportContextName(), description, rank);
                siblings.add(context);
                blockContexts.put(block, context);
            }
        }
        for (IMessageField<?> field : block.getFields()) {
            String name = ((Standard.Field) field.getStandardFieldDescription()).getReportSerializationName();
            if (name != null) {
                contextOf(block).getContextFields().add(new ContextField(name, field.getValueAsString()));
            }
        }
        for (List<IMessageBlock> group : block.getChildren()) {
            for (IMessageBlock child : group) {
                registerBlockContexts(child);
            }
        }
    }

    private Context contextOf(IMessageBlock block) {
        for (IMessageBlock current = block; current != null; current = current.getParent()) {
            Context context = blockContexts.get(current);
            if (context != null) {
                return context;
            }
        }
        return report.getRootContext();
    }

    @Override
    public void logResult(IRuleResult result) throws TooManyAnomaliesException {
        RuleFailure<?> failure = (RuleFailure<?>) result;
        IMessageField<?> field = failure.getField();
        FieldDescription description = field == null ? null : field.getStandardFieldDescription();
        IFieldLocalizer localizer = field == null || field.getFieldLocalizer() == null
                ? new SequentialLocalizer(failure.getBlock().getFirstLine()) : field.getFieldLocalizer();
        logAnomaly(new Anomaly(failure.getRule().getCode(), failure.getRule().getCriticity() == RuleCriticity.BLOCKING,
                failure.getMessage(), localizer, description == null ? null : description.getFullQualifiedId(),
                description instanceof Standard.Field ? ((Standard.Field) description).getLabel() : null,
                field == null ? null : field.getValueAsString()), failure.getBlock());
    }

    @Override
    public void logAnomaly(Anomaly anomaly, IMessageBlock block) throws TooManyAnomaliesException {
        if (anomalyCount == MAX_ANOMALIES) {
            String message = "Le nombre maximal de " + MAX_ANOMALIES + " anomalies est atteint : la validation est interrompue.";
            report.getRootContext().getAnomalies().add(new Anomaly(LIMIT_CODE, true, message,
                    anomaly.getFieldLocalizer(), null, null, null));
            throw new TooManyAnomaliesException(message);
        }
        anomalyCount++;
        contextOf(block).getAnomalies().add(anomaly);
    }

    @Override
    public Report getReport() {
        return report;
    }

    @Override
    public IReportContextDescriptor geReportContextDescriptor() {
        return report;
    }

    @Override
    public String getCustomAttributeValue(String key) {
        return customAttributes.get(key);
    }

    @Override
    public void setCustomAttributeValue(String key, String value) {
        customAttributes.put(key, value);
    }
}

/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message;

import fr.brisalor.saturne.api.model.access.FieldDescription;
import fr.brisalor.saturne.validator.IFieldLocalizer;
import fr.brisalor.saturne.validator.message.api.IMessageFieldNum;

import java.math.BigDecimal;
import java.math.MathContext;

/** A numeric field: '.' as decimal mark, an optional leading '-'. */
public class MessageFieldNum extends MessageField<BigDecimal> implements IMessageFieldNum {

    public MessageFieldNum(FieldDescription description, String text, IFieldLocalizer localizer) {
        super(description, text, parse(text), localizer);
    }

    /** The number that a text gives, or null. */
    private static BigDecimal parse(String text) {
        return text != null && text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    @Override
    public boolean neq(BigDecimal value) {
        return getValue().compareTo(value) != 0;
    }

    @Override
    public BigDecimal add(BigDecimal value) {
        return getValue().add(value);
    }

    @Override
    public BigDecimal subtract(BigDecimal value) {
        return getValue().subtract(value);
    }

    @Override
    public BigDecimal multiply(BigDecimal value) {
        return getValue().multiply(value);
    }

    @Override
    public BigDecimal multiply(IMessageFieldNum value) {
        return getValue().multiply(value.getValue());
    }

    @Override
    public BigDecimal divide(BigDecimal value) {
        return getValue().divide(value, MathContext.DECIMAL128);
    }
}

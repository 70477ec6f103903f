/* Stand-in for the validation engine that loads this knowledge base, written from the project's calls. */
package fr.brisalor.saturne.validator.message.api;

import java.math.BigDecimal;

/** A numeric field, with the arithmetic the rules apply to its value. */
public interface IMessageFieldNum extends IMessageField<BigDecimal> {
    boolean neq(BigDecimal value);

    BigDecimal add(BigDecimal value);

    BigDecimal subtract(BigDecimal value);

    BigDecimal multiply(BigDecimal value);

    BigDecimal multiply(IMessageFieldNum value);

    BigDecimal divide(BigDecimal value);
}

/**
 * Stand-in for the operator's SMS billing service, which cannot be had here. Every charge is
 * refused, so nothing is ever paid for; the game's purchase code calls it through Billing.service.
 */
class Billing {
  static Billing service = new Billing();

  /** Asks the operator to charge for a purchase slot; true once paid. */
  boolean charge(int slot) {
    return false;
  }
}

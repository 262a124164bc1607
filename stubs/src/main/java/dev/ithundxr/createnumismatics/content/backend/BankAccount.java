// Stand-in for Create Numismatics' BankAccount (dev.ithundxr.createnumismatics.content.backend), which
// cannot be had here: a balance in spurs.
package dev.ithundxr.createnumismatics.content.backend;

public class BankAccount {
    private int balance;

    public int getBalance() {
        return balance;
    }

    /** Takes the amount; false, and nothing taken, when the balance is short. */
    public boolean deduct(int amount) {
        if (amount < 0 || amount > balance) {
            return false;
        }
        balance -= amount;
        return true;
    }

    public void deposit(int amount) {
        balance += amount;
    }
}

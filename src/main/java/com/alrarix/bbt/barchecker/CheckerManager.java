/*
 * Holds the fixed set of checkers, PIE and RELRO, and fans out the context, the enabled state and
 * the ELF header text to them. BarChecker sets the context in its constructor, toggles checkers
 * from the options, then calls runElfCheckers once for each binary.
 */
package com.alrarix.bbt.barchecker;

import com.alrarix.bbt.barchecker.checkers.ElfHeaderChecker;
import com.alrarix.bbt.barchecker.checkers.IChecker;
import com.alrarix.bbt.barchecker.checkers.PieChecker;
import com.alrarix.bbt.barchecker.checkers.RelroChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CheckerManager
{
    private List<IChecker> checkers = new ArrayList<IChecker>();

    public CheckerManager()
    {
        checkers.add(new PieChecker());
        checkers.add(new RelroChecker());
    }

    void setContext(ICheckerContext context)
    {
        for (IChecker checker : checkers)
        {
            checker.setContext(context);
        }
    }

    /**
     * Only checkers that implement ElfHeaderChecker receive the readelf header, and they receive
     * it in list order.
     */
    public void runElfCheckers(File file, String header)
    {
        for (IChecker checker : checkers)
        {
            if (checker instanceof ElfHeaderChecker)
            {
                ((ElfHeaderChecker) checker).run(file, header);
            }
        }
    }

    public void setEnabled(boolean enabled)
    {
        for (IChecker checker : checkers)
        {
            checker.setEnabled(enabled);
        }
    }

    /**
     * Matches the exact runtime class, not subclasses. A class that is not registered throws
     * IllegalArgumentException, as isEnabled does too.
     */
    public void setEnabled(Class clazz, boolean enabled)
    {
        for (IChecker checker : checkers)
        {
            if (checker.getClass() == clazz)
            {
                checker.setEnabled(enabled);
                return;
            }
        }
        throw new IllegalArgumentException("No such checker");
    }

    public boolean isEnabled(Class clazz)
    {
        for (IChecker checker : checkers)
        {
            if (checker.getClass() == clazz)
            {
                return checker.isEnabled();
            }
        }
        throw new IllegalArgumentException("No such checker");
    }
}

/*
 * Computes and draws the tick labels of a date-based chart axis. Model time values become epoch
 * milliseconds either through the presentable's engine or through a reference date and time unit
 * set by setReference, and toTime converts them back. computeTicks picks a tick step from the
 * ascending STEPS ladder so that labels formatted with the date pattern fit the axis width, aligns
 * the first tick, and stores the start, end, step and tick count. draw then walks a shared
 * Calendar across that span, drawing one formatted, width-trimmed label per tick, while reset
 * restores a one-unit span with a default step.
 */
package com.xj.anylogic.engine.analysis;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.internal.support.ErrorReporter;
import com.xj.anylogic.engine.internal.support.LocaleResolver;
import com.xj.anylogic.engine.internal.support.StringDecoder;
import com.xj.anylogic.engine.internal.presentation.PresentationStyle;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * Axis scale whose ticks fall on calendar boundaries such as whole hours or months rather than on
 * evenly divided numbers. min and max stay in model time, while startMillis and endMillis hold the
 * same span as dates.
 */
class TimeAxisLabels extends AxisScale {
  private static final long serialVersionUID = -1739132767978788929L;
  
  /**
   * Length of one model time unit in milliseconds, read only while referenceDate is set;
   * transient, so it is lost on deserialization.
   */
  private transient int timeUnit;
  
  /**
   * When non-null, time conversions use this date and timeUnit instead of the presentable's
   * engine.
   */
  private transient Date referenceDate;
  
  private static long SECOND_MS = 1000;
  
  private static long MINUTE_MS = SECOND_MS * 60;
  
  private static long HOUR_MS = MINUTE_MS * 60;
  
  private static long DAY_MS = HOUR_MS * 24;
  
  /**
   * Months count as 31 days and years as 366, the longest lengths, matching TimeStep.toMillis so
   * these thresholds and step durations compare on one scale.
   */
  private static long MONTH_MS = DAY_MS * 31;
  
  private static long YEAR_MS = DAY_MS * 366;
  
  private static final TimeStep MILLISECOND_STEP = new TimeStep(Calendar.MILLISECOND, 1);
  
  private static final TimeStep SECOND_STEP = new TimeStep(Calendar.SECOND, 1);
  
  private static final TimeStep MINUTE_STEP = new TimeStep(Calendar.MINUTE, 1);
  
  private static final TimeStep HOUR_STEP = new TimeStep(Calendar.HOUR_OF_DAY, 1);
  
  private static final TimeStep DAY_STEP = new TimeStep(Calendar.DAY_OF_MONTH, 1);
  
  private static final TimeStep MONTH_STEP = new TimeStep(Calendar.MONTH, 1);
  
  private static final TimeStep YEAR_STEP = new TimeStep(Calendar.YEAR, 1);
  
  /**
   * Ordered by ascending TimeStep.toMillis, from 1 ms up to 5 years; Arrays.binarySearch in
   * computeTicks relies on that order, and readResolve maps deserialized steps back onto these
   * instances.
   */
  static final TimeStep[] STEPS = new TimeStep[] { 
      MILLISECOND_STEP, new TimeStep(Calendar.MILLISECOND, 5), new TimeStep(Calendar.MILLISECOND, 10), new TimeStep(Calendar.MILLISECOND, 50), new TimeStep(Calendar.MILLISECOND, 100), new TimeStep(Calendar.MILLISECOND, 500), SECOND_STEP, new TimeStep(Calendar.SECOND, 5), new TimeStep(Calendar.SECOND, 10), new TimeStep(Calendar.SECOND, 15), 
      new TimeStep(Calendar.SECOND, 30), MINUTE_STEP, new TimeStep(Calendar.MINUTE, 5), new TimeStep(Calendar.MINUTE, 10), new TimeStep(Calendar.MINUTE, 15), new TimeStep(Calendar.MINUTE, 30), HOUR_STEP, new TimeStep(Calendar.HOUR_OF_DAY, 3), new TimeStep(Calendar.HOUR_OF_DAY, 6), new TimeStep(Calendar.HOUR_OF_DAY, 12), 
      DAY_STEP, new TimeStep(Calendar.DAY_OF_MONTH, 2), new TimeStep(Calendar.DAY_OF_MONTH, 5), new TimeStep(Calendar.DAY_OF_MONTH, 10), new TimeStep(Calendar.DAY_OF_MONTH, 15), MONTH_STEP, new TimeStep(Calendar.MONTH, 2), new TimeStep(Calendar.MONTH, 3), new TimeStep(Calendar.MONTH, 6), 
      YEAR_STEP, new TimeStep(Calendar.YEAR, 5) };
  
  /**
   * Only draw uses this calendar, under the object's lock; computeTicks makes its own local
   * instance.
   */
  private transient Calendar calendar = Calendar.getInstance();
  
  private transient Presentable presentable;
  
  private final SimpleDateFormat dateFormat;
  
  /**
   * Finest step the date pattern can show; finer steps would print identical labels, so
   * stepForRange never goes below it.
   */
  private final TimeStep minimumStep;
  
  /**
   * First and last drawn tick as epoch milliseconds, written by reset and computeTicks and read by
   * draw.
   */
  private long startMillis;
  
  private long endMillis;
  
  /**
   * Number of step intervals in the span; draw divides the width by it to get the room for each
   * label.
   */
  private int stepCount;
  
  private TimeStep currentStep;
  
  TimeAxisLabels(Presentable presentable, int gridPosition, Font font, Color color, Color tickColor, boolean showMarker, String pattern) {
    super(Chart.EAST, gridPosition, font, color, tickColor, true);
    this.presentable = presentable;
    // Without a presentable the engine's time unit cannot be read, so a one-day step is used.
    this.currentStep = presentable != null ? stepFromUnit() : DAY_STEP;
    this.dateFormat = new SimpleDateFormat(pattern, LocaleResolver.getCurrentLocale());
    // The finest date field present in the pattern bounds the smallest usable step
    TimeStep minimumStep = null;
    // Letters are checked from finest to coarsest and the first hit wins; for example "dd.MM.yyyy"
    // has no S, s, m or hour letter, so it yields DAY_STEP.
    if (pattern.indexOf('S') >= 0) {
      minimumStep = MILLISECOND_STEP;
    } else if (pattern.indexOf('s') >= 0) {
      minimumStep = SECOND_STEP;
    } else if (pattern.indexOf('m') >= 0) {
      minimumStep = MINUTE_STEP;
    } else if (pattern.indexOf('H') >= 0 || pattern.indexOf('k') >= 0 || pattern.indexOf('K') >= 0 || pattern.indexOf('h') >= 0 || pattern.indexOf('a') >= 0) {
      minimumStep = HOUR_STEP;
    } else if (pattern.indexOf('d') >= 0 || pattern.indexOf('D') >= 0 || pattern.indexOf('F') >= 0 || pattern.indexOf('E') >= 0) {
      minimumStep = DAY_STEP;
    } else if (pattern.indexOf('M') >= 0 || pattern.indexOf('w') >= 0 || pattern.indexOf('W') >= 0) {
      minimumStep = MONTH_STEP;
    } else {
      minimumStep = YEAR_STEP;
    } 
    this.minimumStep = minimumStep;
    reset();
  }
  
  @Override
  final synchronized void draw(Graphics2D g) {
    // A zero-sized area has no room for labels, and a zero width would make the per-label width
    // useless.
    if (this.width == 0 || this.height == 0) {
      return;
    } 
    applyStyle(g);
    FontMetrics metrics = g.getFontMetrics();
    int labelMaximumHeight = metrics.getAscent();
    this.calendar.setTimeInMillis(this.startMillis);
    // Each label gets an equal share of the width; for example a width of 600 and 6 intervals
    // allows 100 pixels per label.
    int labelMaximumWidth = this.width / this.stepCount;
    while (this.calendar.getTimeInMillis() <= this.endMillis) {
      // Fraction of the span in 0..1; with a span of 0 to 86,400,000 ms, a tick at 21,600,000 ms
      // sits at 0.25.
      double time = (double)(this.calendar.getTimeInMillis() - this.startMillis) / (this.endMillis - this.startMillis);
      String label = this.dateFormat.format(this.calendar.getTime());
      int labelWidth = metrics.stringWidth(label);
      // Characters are dropped from the end until the label fits, possibly down to an empty
      // string.
      while (labelWidth > labelMaximumWidth && label.length() > 0) {
        label = label.substring(0, label.length() - 1);
        labelWidth = metrics.stringWidth(label);
      } 
      drawTick(g, time, label, labelWidth, labelMaximumHeight);
      // The loop ends after the first tick past endMillis, so both ends of the span are drawn when
      // they fall on ticks.
      this.currentStep.add(this.calendar);
    } 
  }
  
  @Override
  final synchronized void reset() {
    super.reset();
    // Before any data the scale covers model times 0 to 1, converted to dates when a presentable
    // is present, otherwise a 1 ms span from the epoch.
    this.min = 0.0D;
    this.max = 1.0D;
    this.startMillis = (this.presentable != null) ? toMillis(this.min) : 0L;
    this.endMillis = (this.presentable != null) ? toMillis(this.max) : 1L;
    this.currentStep = (this.presentable != null) ? stepFromUnit() : DAY_STEP;
    this.stepCount = 1;
  }
  
  @Override
  final void computeTicks() {
    // With neither an engine nor a reference date, times cannot be converted to dates, and the
    // previous state is kept.
    if (this.presentable == null && this.referenceDate == null)
      return; 
    Calendar calendar = Calendar.getInstance();
    long startMillis = toMillis(this.dataMin);
    long endMillis = toMillis(this.dataMax);
    // A zero-length range is widened by one model time unit each way; with a unit of one day, a
    // single date becomes a two-day span centred on it.
    if (startMillis == endMillis) {
      TimeStep defaultStep = stepFromUnit();
      calendar.setTimeInMillis(startMillis);
      defaultStep.subtract(calendar);
      startMillis = calendar.getTimeInMillis();
      calendar.setTimeInMillis(endMillis);
      defaultStep.add(calendar);
      endMillis = calendar.getTimeInMillis();
    } 
    Rectangle2D stringBounds = this.font.getStringBounds(this.dateFormat.format(new Date(startMillis)), PresentationStyle.fontRenderContext.get());
    // Label width is rounded up to a multiple of 5 plus 10 pixels of gap; a 47-pixel label gives
    // 60, so a 400-pixel axis allows 400 / 60 - 1 = 5 ticks, never fewer than 1.
    int minStringWidth = (int)Math.ceil(stringBounds.getWidth() / 5.0D) * 5 + 10;
    int maximumTicks = Math.max(this.width / minStringWidth - 1, 1);
    // Smallest spacing that keeps the tick count within maximumTicks, raised to at least the
    // pattern's minimum step.
    long ticksMinimumDistance = (long)Math.ceil((double)(endMillis - startMillis) / maximumTicks);
    long tickMillis = Math.max(ticksMinimumDistance, this.minimumStep.toMillis());
    // stepForRange always returns one of the STEPS constants, so binarySearch finds it.
    TimeStep tickStep = stepForRange(startMillis, endMillis);
    int index = Arrays.binarySearch(STEPS, tickStep);
    if (index < 0)
      throw new IllegalStateException(); 
    // Climb the ladder until the step is at least tickMillis. For a one-day range with 5 ticks,
    // tickMillis is 17,280,000 ms and HOUR_STEP climbs through 3 h (10,800,000) to 6 h
    // (21,600,000).
    if (tickStep.toMillis() <= tickMillis) {
      while (tickStep.toMillis() < tickMillis) {
        int nextIndex = Arrays.binarySearch(STEPS, tickStep);
        if (nextIndex < 0) {
          nextIndex = -nextIndex - 1;
        } else {
          nextIndex++;
        } 
        // Past the last STEPS entry only year steps can continue; a year step not in STEPS gets an
        // insertion point equal to STEPS.length, so it keeps coming here.
        if (nextIndex == STEPS.length) {
          if (tickStep.calendarField != Calendar.YEAR)
            throw new IllegalStateException(new StringDecoder(new long[] { -7151412723557080228L, -229865013221464029L, 8306739486443895355L, -27259339075969750L, -9181763557972076044L, -3011478616506471058L, 8800027237569870979L, -7869524621521271210L, -3157698990307061584L, 7925524658580201171L, 
                  1735374418878145976L, 4345189885124556993L, 2285167754573260883L, -5047543214862311643L }).toString()); 
          // A count that is a power of ten is multiplied by 5, any other count is doubled, giving
          // 5, 10, 50, 100, 500 years and so on.
          double closestPower = Math.log10(tickStep.count);
          double closestPowerDistance = Math.abs(closestPower - Math.round(closestPower));
          long nextPeriodValue = (closestPowerDistance < 0.001D) ? (tickStep.count * 5L) : ((long)tickStep.count << 1);
          if (nextPeriodValue > Integer.MAX_VALUE || nextPeriodValue > 291672107L)
            throw new IllegalStateException(new StringDecoder(new long[] { 6672234715109625880L, -6619626301246004345L, -4699467568435296525L, -4442563690160351833L, 2585766085625358769L, 7883115222946838234L, -1819812762992033018L, 5050349300684483560L, 8065644596931058153L, 6799555184038610493L, 
                  7394876704822820695L }).toString()); 
          tickStep = new TimeStep(Calendar.YEAR, (int)nextPeriodValue);
        } else {
          tickStep = STEPS[nextIndex];
        } 
      } 
    } else {
      // The initial guess was already coarser than needed, so walk down to the smallest step whose
      // duration is still at least tickMillis.
      while (index > 0 && STEPS[index - 1].toMillis() >= tickMillis)
        index--; 
      tickStep = STEPS[index];
    } 
    calendar.setTimeInMillis(startMillis);
    // The first tick is aligned to a round boundary of the chosen step at or before the data
    // start, so the axis may begin before dataMin; a fixed range begins and ends at its bounds.
    if (!this.fixed)
      tickStep.truncate(calendar);
    // Steps are added from the aligned start until reaching or passing endMillis, so lastTime is
    // the first tick at or after the data end and tickCount is the number of intervals.
    long firstTime = calendar.getTimeInMillis();
    int tickCount = 0;
    while (calendar.getTimeInMillis() < endMillis) {
      tickStep.add(calendar);
      tickCount++;
    } 
    long lastTime = calendar.getTimeInMillis();
    this.currentStep = tickStep;
    this.startMillis = firstTime;
    this.min = toTime(firstTime);
    // A fixed scale keeps its own end, while a free one is stretched to the last whole step.
    this.endMillis = this.fixed ? endMillis : lastTime;
    this.max = toTime(this.endMillis);
    this.stepCount = tickCount;
  }
  
  /**
   * Gives a first guess at the step: half the range is compared against unit lengths and the
   * largest unit it exceeds wins. A 10-day range gives 5 days, above DAY_MS but not MONTH_MS, so
   * DAY_STEP; the guess is then raised to minimumStep.
   */
  private TimeStep stepForRange(long startMillis, long endMillis) {
    TimeStep defaultStep;
    long ticksMinimumDistance = (long)Math.ceil((endMillis - startMillis) / 2.0D);
    if (ticksMinimumDistance > YEAR_MS) {
      defaultStep = YEAR_STEP;
    } else if (ticksMinimumDistance > MONTH_MS) {
      defaultStep = MONTH_STEP;
    } else if (ticksMinimumDistance > DAY_MS) {
      defaultStep = DAY_STEP;
    } else if (ticksMinimumDistance > HOUR_MS) {
      defaultStep = HOUR_STEP;
    } else if (ticksMinimumDistance > MINUTE_MS) {
      defaultStep = MINUTE_STEP;
    } else if (ticksMinimumDistance > SECOND_MS) {
      defaultStep = SECOND_STEP;
    } else {
      defaultStep = MILLISECOND_STEP;
    } 
    if (defaultStep.compareTo(this.minimumStep) < 0)
      defaultStep = this.minimumStep; 
    return defaultStep;
  }
  
  /**
   * Switches conversions from the engine to the given date and unit, whose length is in
   * milliseconds, then recomputes ticks at once.
   */
  final void setReference(Date date, int timeUnit) {
    this.referenceDate = date;
    this.timeUnit = timeUnit;
    computeTicks();
  }
  
  /**
   * Maps the unit length in milliseconds (from the reference settings, or else from the engine) to
   * a Calendar field and count, for the default step used by reset and zero-length ranges.
   */
  private TimeStep stepFromUnit() {
    int count = 1;
    int referenceTimeUnit;
    int unit = (this.referenceDate != null) ? this.timeUnit : this.presentable.getEngine().getTimeUnit();
    switch (unit) {
      case 1:
        referenceTimeUnit = Calendar.MILLISECOND;
        break;
      case 1000:
        referenceTimeUnit = Calendar.SECOND;
        break;
      case 60000:
        referenceTimeUnit = Calendar.MINUTE;
        break;
      case 3600000:
        referenceTimeUnit = Calendar.HOUR_OF_DAY;
        break;
      case 86400000:
        referenceTimeUnit = Calendar.DAY_OF_MONTH;
        break;
      case 604800000:
        // a week is seven days
        count = 7;
        referenceTimeUnit = Calendar.DAY_OF_MONTH;
        break;
      default:
        assert false;
        referenceTimeUnit = Calendar.DAY_OF_MONTH;
        break;
    } 
    return new TimeStep(referenceTimeUnit, count);
  }
  
  /**
   * Inverse of toTime: model time to epoch milliseconds, through the engine or through the
   * reference date and unit.
   */
  private long toMillis(double time) {
    if (this.referenceDate == null)
      return this.presentable.getEngine().timeToDate(time).getTime(); 
    return ErrorReporter.dateAt(time, this.referenceDate, 0.0D, this.timeUnit).getTime();
  }
  
  private double toTime(long millis) {
    Date date = new Date(millis);
    if (this.referenceDate == null)
      return this.presentable.getEngine().dateToTime(date); 
    return ErrorReporter.offsetByElapsed(date, this.referenceDate, 0.0D, this.timeUnit);
  }
  
  /**
   * The calendar is transient and must be recreated; the other transient fields come back as null
   * or zero, so the presentable has to be supplied again through setPresentable.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    this.calendar = Calendar.getInstance();
  }
  
  /**
   * Arguments that are not a Presentable, including null, leave the current presentable in place.
   */
  final void setPresentable(Object presentable) {
    if (presentable instanceof Presentable)
      this.presentable = (Presentable)presentable; 
  }
  
  private static TimeStep stepForPattern(String pattern) {
    TimeStep minimumStep = null;
    if (pattern.indexOf('S') >= 0) {
      minimumStep = MILLISECOND_STEP;
    } else if (pattern.indexOf('s') >= 0) {
      minimumStep = SECOND_STEP;
    } else if (pattern.indexOf('m') >= 0) {
      minimumStep = MINUTE_STEP;
    } else if (pattern.indexOf('H') >= 0 || pattern.indexOf('k') >= 0 || pattern.indexOf('K') >= 0 || pattern.indexOf('h') >= 0 || pattern.indexOf('a') >= 0) {
      minimumStep = HOUR_STEP;
    } else if (pattern.indexOf('d') >= 0 || pattern.indexOf('D') >= 0 || pattern.indexOf('F') >= 0 || pattern.indexOf('E') >= 0) {
      minimumStep = DAY_STEP;
    } else if (pattern.indexOf('M') >= 0 || pattern.indexOf('w') >= 0 || pattern.indexOf('W') >= 0) {
      minimumStep = MONTH_STEP;
    } else {
      minimumStep = YEAR_STEP;
    } 
    return minimumStep;
  }
  
  private static TimeStep snapStep(TimeStep step) {
    int index = Arrays.binarySearch(STEPS, step);
    if (index < 0) {
      index = -index - 1;
    } else {
      index++;
    } 
    if (index == STEPS.length) {
      if (step.calendarField != Calendar.YEAR)
        throw new IllegalStateException(new StringDecoder(new long[] { -7151412723557080228L, -229865013221464029L, 8306739486443895355L, -27259339075969750L, -9181763557972076044L, -3011478616506471058L, 8800027237569870979L, -7869524621521271210L, -3157698990307061584L, 7925524658580201171L, 
              1735374418878145976L, 4345189885124556993L, 2285167754573260883L, -5047543214862311643L }).toString()); 
      double closestPower = Math.log10(step.count);
      double closestPowerDistance = Math.abs(closestPower - Math.round(closestPower));
      long nextPeriodValue = (closestPowerDistance < 0.001D) ? (step.count * 5L) : ((long)step.count << 1);
      if (nextPeriodValue > Integer.MAX_VALUE || nextPeriodValue > 291672107L)
        throw new IllegalStateException(new StringDecoder(new long[] { 6672234715109625880L, -6619626301246004345L, -4699467568435296525L, -4442563690160351833L, 2585766085625358769L, 7883115222946838234L, -1819812762992033018L, 5050349300684483560L, 8065644596931058153L, 6799555184038610493L, 
              7394876704822820695L }).toString()); 
      return new TimeStep(Calendar.YEAR, (int)nextPeriodValue);
    } 
    return STEPS[index];
  }
  
  /**
   * A calendar field and a count, e.g. Calendar.MINUTE with count 15 means 15-minute ticks.
   */
  static final class TimeStep implements Serializable, Comparable<TimeStep> {
    private static final long serialVersionUID = -1813737683392564175L;
    
    private final int calendarField;
    
    private final int count;
    
    private static int[] MONTH_INDEX = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 };
    
    TimeStep(int calendarField, int count) {
      this.calendarField = calendarField;
      this.count = count;
    }
    
    /**
     * Nominal duration used for ordering and spacing, with months as 31 days and years as 366;
     * unknown fields, such as MILLISECOND, count as plain milliseconds.
     */
    final long toMillis() {
      switch (this.calendarField) {
        case Calendar.MINUTE:
          return 60000L * this.count;
        case Calendar.SECOND:
          return 1000L * this.count;
        case Calendar.HOUR_OF_DAY:
          return 3600000L * this.count;
        case Calendar.DAY_OF_MONTH:
          return 86400000L * this.count;
        case Calendar.MONTH:
          return 2678400000L * this.count;
        case Calendar.YEAR:
          return 31622400000L * this.count;
      } 
      return this.count;
    }
    
    /**
     * Calendar.add follows real month and year lengths, so the actual distance between ticks can
     * be shorter than toMillis.
     */
    final void add(Calendar calendar) {
      calendar.add(this.calendarField, this.count);
    }
    
    final void subtract(Calendar calendar) {
      calendar.add(this.calendarField, -this.count);
    }
    
    /**
     * Moves the calendar back to the nearest boundary of this step: finer fields are cleared
     * first, then the step's own field is rounded down to a multiple of count.
     */
    final void truncate(Calendar calendar) {
      clearBelowUnit(calendar);
      switch (this.calendarField) {
        case Calendar.YEAR:
          // For example, 2023 with a 5-year step becomes 2020.
          calendar.set(Calendar.YEAR, roundDown(calendar.get(Calendar.YEAR)));
          return;
        case Calendar.MONTH:
          int[] monthIndex = MONTH_INDEX;
          int month = calendar.get(Calendar.MONTH);
          switch (month) {
            case 0:
              month = 0;
              break;
            case 1:
              month = 1;
              break;
            case 2:
              month = 2;
              break;
            case 3:
              month = 3;
              break;
            case 4:
              month = 4;
              break;
            case 5:
              month = 5;
              break;
            case 6:
              month = 6;
              break;
            case 7:
              month = 7;
              break;
            case 8:
              month = 8;
              break;
            case 9:
              month = 9;
              break;
            case 10:
              month = 10;
              break;
            case 11:
              month = 11;
              break;
            default:
              throw new IllegalStateException(String.format(new StringDecoder(new long[] { 5118395309832165223L, 2671790527462596743L, -2732845250748361484L, -3976458166367511670L }).toString(), new Object[] { Integer.valueOf(month) }));
          } 
          // Calendar months are zero-based, so a 3-month step aligns to months 0, 3, 6 and 9;
          // month 7 becomes 6.
          calendar.set(Calendar.MONTH, monthIndex[roundDown(month)]);
          return;
        case Calendar.DAY_OF_MONTH:
          // Days start at 1, so the value is shifted to zero-based before rounding; day 17 with a
          // 5-day step gives roundDown(16) = 15, then 16.
          calendar.set(Calendar.DAY_OF_MONTH, roundDown(calendar.get(Calendar.DAY_OF_MONTH) - 1) + 1);
          return;
        case Calendar.HOUR_OF_DAY:
          calendar.set(Calendar.HOUR_OF_DAY, roundDown(calendar.get(Calendar.HOUR_OF_DAY)));
          return;
        case Calendar.MINUTE:
          calendar.set(Calendar.MINUTE, roundDown(calendar.get(Calendar.MINUTE)));
          return;
        case Calendar.SECOND:
          calendar.set(Calendar.SECOND, roundDown(calendar.get(Calendar.SECOND)));
          return;
        case Calendar.MILLISECOND:
          calendar.set(Calendar.MILLISECOND, roundDown(calendar.get(Calendar.MILLISECOND)));
          return;
      } 
    }
    
    /**
     * Largest multiple of count not above field; for example 47 with count 15 gives 45.
     */
    private int roundDown(int field) {
      return (int)Math.floor((double)field / this.count) * this.count;
    }
    
    /**
     * Cases fall through on purpose so each coarser field also clears every finer one; a YEAR step
     * resets month, day, hour, minute, second and millisecond, and MILLISECOND clears nothing.
     */
    private void clearBelowUnit(Calendar calendar) {
      switch (this.calendarField) {
        case Calendar.YEAR:
          calendar.set(Calendar.MONTH, 0);
        case Calendar.MONTH:
          calendar.set(Calendar.DAY_OF_MONTH, 1);
        case Calendar.DAY_OF_MONTH:
          calendar.set(Calendar.HOUR_OF_DAY, 0);
        case Calendar.HOUR_OF_DAY:
          calendar.set(Calendar.MINUTE, 0);
        case Calendar.MINUTE:
          calendar.set(Calendar.SECOND, 0);
        case Calendar.SECOND:
          calendar.set(Calendar.MILLISECOND, 0);
          return;
      } 
    }
    
    /**
     * Built from the same two fields that equals compares, so equal steps hash alike.
     */
    @Override
    public final int hashCode() {
      int prime = 31;
      int result = 1;
      result = 31 * result + this.count;
      result = 31 * result + this.calendarField;
      return result;
    }
    
    @Override
    public final boolean equals(Object obj) {
      if (this == obj)
        return true; 
      if (obj == null)
        return false; 
      if (getClass() != obj.getClass())
        return false; 
      TimeStep other = (TimeStep)obj;
      if (this.count != other.count)
        return false; 
      if (this.calendarField != other.calendarField)
        return false; 
      return true;
    }
    
    /**
     * Orders by nominal duration only, which is the order STEPS is sorted in for binarySearch.
     */
    public final int compareTo(TimeStep o) {
      return Double.compare(toMillis(), o.toMillis());
    }
    
    private static int validateMonth(int month) {
      switch (month) {
        case 0:
          return 0;
        case 1:
          return 1;
        case 2:
          return 2;
        case 3:
          return 3;
        case 4:
          return 4;
        case 5:
          return 5;
        case 6:
          return 6;
        case 7:
          return 7;
        case 8:
          return 8;
        case 9:
          return 9;
        case 10:
          return 10;
        case 11:
          return 11;
      } 
      throw new IllegalStateException(String.format(new StringDecoder(new long[] { 5118395309832165223L, 2671790527462596743L, -2732845250748361484L, -3976458166367511670L }).toString(), new Object[] { Integer.valueOf(month) }));
    }
    
    /**
     * Returns the matching STEPS constant after deserialization, so deserialized steps share those
     * instances; steps not in the ladder, such as 50 years, stay as read.
     */
    protected final Object readResolve() {
      TimeStep[] steps;
      int i, j;
      for (steps = TimeAxisLabels.STEPS, j = steps.length, i = 0; i < j; ) {
        TimeStep step = steps[i];
        if (step.equals(this))
          return step; 
        i++;
      } 
      return this;
    }
  }
}

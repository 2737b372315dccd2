/*
 * Clips one chosen child of a FrameLayout to a circle whose radius is animated, giving a circular
 * reveal. Builder collects the center and the start and end radii. It reuses the view's parent if
 * that is already this layout, or else wraps the view in a new one, and returns an ObjectAnimator
 * that drives revealRadius. The animator's listener sets the revealing flag, so drawChild clips
 * only from animation start until end or cancel.
 */
package com.dalratra.dalratra.view

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.annotation.Keep

@Suppress("unused")
class CircularRevealLayout : FrameLayout {

	var centerX: Float = 0.toFloat()
	var centerY: Float = 0.toFloat()
	var startRadius: Float = 0.toFloat()
	var endRadius: Float = 0.toFloat()
	var revealRadius = 0f
		/**
		 * ObjectAnimator finds this setter by the "revealRadius" name through reflection, so it is
		 * kept from shrinking; invalidate makes each new radius reach drawChild.
		 */
		@Keep set(radius) {
			field = radius
			invalidate()
		}

	private val clipPath: Path
	private var view: View? = null
	private var revealing: Boolean = false

	@JvmOverloads
	constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
		clipPath = Path()
	}

	private fun onRevealStart(animator: Animator) {
		revealing = true
	}

	private fun onRevealEnd(animator: Animator) {
		revealing = false
	}

	private fun onRevealCancel(animator: Animator) {
		revealing = false
	}

	override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
		// Only the child given to setChildView is clipped, and only while revealing; other
		// children and idle frames draw normally.
		if (revealing && this.view === child) {
			// Save and restore keep the circular clip to this one child, so later siblings are not
			// clipped too.
			val saveCount = canvas.save()
			clipPath.reset()

			clipPath.addCircle(centerX, centerY, revealRadius, Path.Direction.CW)

			canvas.clipPath(clipPath)
			val result = super.drawChild(canvas, child, drawingTime)
			canvas.restoreToCount(saveCount)

			return result
		}
		return super.drawChild(canvas, child, drawingTime)
	}

	fun getAnimator(): Animator {
		// Radii are read now, so later field changes don't affect this animator; e.g. 0 to 500
		// grows the visible circle from the center outward.
		val reveal = ObjectAnimator.ofFloat(this, "revealRadius", *floatArrayOf(startRadius, endRadius))

		reveal.addListener(object : Animator.AnimatorListener {
			override fun onAnimationStart(animator: Animator) {
				onRevealStart(animator)
			}

			override fun onAnimationEnd(animator: Animator) {
				onRevealEnd(animator)
			}

			override fun onAnimationCancel(animator: Animator) {
				onRevealCancel(animator)
			}

			override fun onAnimationRepeat(animator: Animator) {}
		})
		return reveal
	}

	fun setChildView(childView: View) {
		this.view = childView
	}

	class Builder(private val view: View) {
		private var centerX: Float = 0.toFloat()
		private var centerY: Float = 0.toFloat()
		private var startRadius: Float = 0.toFloat()
		private var endRadius: Float = 0.toFloat()

		fun withCenterX(centerX: Float): Builder {
			this.centerX = centerX
			return this
		}

		fun withCenterY(centerY: Float): Builder {
			this.centerY = centerY
			return this
		}

		fun withStartRadius(startRadius: Float): Builder {
			this.startRadius = startRadius
			return this
		}

		fun withEndRadius(endRadius: Float): Builder {
			this.endRadius = endRadius
			return this
		}

		fun create(): Animator {
			val parent: CircularRevealLayout
			if (view.parent != null && view.parent is CircularRevealLayout) {
				parent = view.parent as CircularRevealLayout
				applyTo(parent)
			} else {
				val context = view.context
				parent = CircularRevealLayout(context)
				parent.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
				applyTo(parent)

				// Taken before removal so the wrapper gets the view's old layout params, while the
				// view itself fills the wrapper.
				val params = view.layoutParams

				// Wrap the view in a new reveal layout at its old position
				val group = view.parent as ViewGroup
				// Index is read before removeView so the wrapper goes back at the same position
				// among its siblings.
				val index = group.indexOfChild(view)
				group.removeView(view)

				parent.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
				group.addView(parent, index, params)
			}

			// The animator is returned unstarted; the caller must start it.
			return parent.getAnimator()
		}

		private fun applyTo(parent: CircularRevealLayout) {
			parent.centerX = centerX
			parent.centerY = centerY
			parent.startRadius = startRadius
			parent.endRadius = endRadius
			// On a reused parent this overwrites its earlier center, radii and clipped child.
			parent.setChildView(view)
		}

		companion object {
			fun of(view: View): Builder {
				return Builder(view)
			}
		}
	}
}

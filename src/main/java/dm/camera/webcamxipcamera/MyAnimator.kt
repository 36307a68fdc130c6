package dm.camera.webcamxipcamera

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View

class MyAnimator {

    companion object {
        const val ARRIBA = 0
        const val DERECHA = 1
        const val ABAJO = 2
        const val IZQUIERDA = 3

        /**
         * Offsets are 40 px on the chosen axis. Only DERECHA and ARRIBA use +40; any other value
         * of hacia uses -40. Showing toward DERECHA moves X from 40 to 0 with alpha 0 to 1, and
         * hiding toward IZQUIERDA moves X from 0 to -40 with alpha 1 to 0.
         */
        fun mostrarEsconder(view: View, mostrar: Boolean, hacia: Int, delay: Long) {
            view.clearAnimation()

            // from y to son utilizados por ObjectAnimator
            // alfa es la opacidad de la vista (0 a 1)
            var from = -40f
            var to = 0f
            var alfa = if (mostrar) 0f else 1f

            // si es mostrando, animar DESDE "hacia" a la posición normal de
            // la vista. Si no mostrando, animar DESDE la posición normal
            // a "hacia"
            if (mostrar) {
                if (hacia == DERECHA || hacia == ARRIBA) from = 40f
                to = 0f
                alfa = 0f
            } else {
                to = if (hacia == DERECHA || hacia == ARRIBA) 40f else -40f
                from = 0f
                alfa = 1f
            }

            // definir la animación de traslación de la vista
            // si derecha/izquierda, usar X como propiedad a traducir/animar
            val prop = if (hacia == DERECHA || hacia == IZQUIERDA) View.TRANSLATION_X else View.TRANSLATION_Y
            val trasladando = ObjectAnimator.ofFloat(view, prop, from, to).setDuration(200)

            // animar la opacidad (de 0 a 1, o de 1 a 0) con un retardo (delay) opcional
            trasladando.startDelay = delay
            // Alpha always runs between the two ends, so showing fades in and hiding fades out.
            val difuminando = ObjectAnimator.ofFloat(view, View.ALPHA, alfa, 1f - alfa)
                .setDuration(200)

            // añadir un delay también al difuminado
            difuminando.startDelay = delay

            // crear un set de animación para combinar opacidad y traslación
            val combinados = AnimatorSet()
            // Both animators have the same 200 ms duration and delay, so they start and end
            // together.
            combinados.playTogether(trasladando, difuminando)

            // iniciar la animación combinada
            combinados.start()
        }
    }
}
